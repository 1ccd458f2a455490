/*
 * Builds a JPEG image of a four-row virtual keyboard in which two randomly chosen slots per row
 * are left blank, so key positions shift on every draw. Each row's blank slots are kept as an int
 * pair in rndObj. The servlet constructor keeps that vector in the session under "rndobj" so later
 * requests can redraw the same layout. The PHP constructor takes it back from a "$"-separated
 * string. getRandomNumber writes the pairs out in that same format, encrypted with the session key
 * on the servlet path.
 */
package com.briberex.secureweb;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.brisato.jdf.ConfigurationException;
import com.brisato.jdf.Logger;
import com.briberex.servlet.GPKIHttpServletRequest;
import com.briberex.servlet.GPKIHttpServletResponse;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

public class SecureKeyboard {
	/**
	 * One int[2] per row, rows 0 to 3 in order, holding the two blank slot indexes; freshly drawn
	 * pairs are sorted ascending.
	 */
	Vector rndObj = null;
	/**
	 * Index 0 picks the "_o" or "_n" image for key 20, index 1 for key 30.
	 */
	boolean[] isShift = {false, false};// 쉬프트 상태 저장
	byte[] imageInByte = null;
	/**
	 * Set only by the PHP constructor; getImageByge prefers it over imageInByte.
	 */
	byte[] imageInByteII = null;
	GPKIHttpServletRequest req = null;
	GPKIHttpServletResponse res = null;
	boolean isphp = false;

	/**
	 * php 적용시 이미지 생성 생성자
	 * 
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	public SecureKeyboard(String func, String randomPointSet) throws IOException, ConfigurationException {
		String requestCode = this.setShiftConf(func);

		boolean change = true;
		// Expects at least eight "$"-separated integers, two per row, e.g. "1$4$0$7$2$9$3$8";
		// fewer fields throw ArrayIndexOutOfBoundsException.
		if (randomPointSet != null && randomPointSet.length() != 0) {
			rndObj = new Vector();
			String[] randomPointI = randomPointSet.split("[$]");
			for (int i = 0; i < 4; i++) {
				System.out.println("java Print======" + Integer.parseInt(randomPointI[i * 2]));
				System.out.println("java Print======" + Integer.parseInt(randomPointI[i * 2 + 1]));
				int[] rowRandomPoints = { Integer.parseInt(randomPointI[i * 2]),
						Integer.parseInt(randomPointI[i * 2 + 1]) };

				rndObj.add(rowRandomPoints);
			}
			// Given positions are reused as they are instead of drawing new ones.
			change = false;
		}

		ByteArrayOutputStream baos = processVKImageBytes(requestCode, change, rndObj);
		imageInByteII = baos.toByteArray();
		isphp = true;
	}

	public static void main(String[] args) {
		try {
			new SecureKeyboard("none_01", null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * shift 키보드 설정
	 */
	private String setShiftConf(String func) {
		String requestCode = ""; // 리퀘스트 코드
		// For "none_01" the suffix parses to 1, so only isShift[1] is set; suffixes other than 0,
		// 1, 10 and 11 leave both flags unchanged.
		String[] funcs = func.split("_");
		if (funcs.length > 1) {
			switch (Integer.parseInt(funcs[1])) {
			case 0:
				isShift[0] = false;
				isShift[1] = false;
				break;
			case 1:
				isShift[0] = false;
				isShift[1] = true;
				break;
			case 10:
				isShift[0] = true;
				isShift[1] = false;
				break;
			case 11:
				isShift[0] = true;
				isShift[1] = true;
				break;
			}
		}
		requestCode = funcs[0];
		return requestCode;
	}

	/**
	 * 키보드 이미지를 jpg 바이트로 생성
	 * 
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	private ByteArrayOutputStream processVKImageBytes(String requestCode, boolean cflag, Vector rndObj) throws IOException, ConfigurationException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The composed keyboard is encoded as JPEG into the in-memory stream, which stays
			// readable through toByteArray after close.
			ImageIO.write(makeSumImage(requestCode, cflag, rndObj), "jpg", baos);
		} finally {
			baos.flush();
			baos.close();
		}
		return baos;
	}

	/**
	 * jsp, servlet 키보드 생성 생성자
	 * 
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	public SecureKeyboard(GPKIHttpServletRequest req, GPKIHttpServletResponse res) throws IOException, ConfigurationException {

		isphp = false; // java 요청 임을 명시.

		this.req = req;
		this.res = res;
		String func = req.getParameter("func");

		String requestCode = this.setShiftConf(func);
		// Code 10248 only loads the session layout for getRandomNumber; no image is built, so
		// getImageByge returns null.
		if (requestCode.equals("10248")) { // 난수 요청
			rndObj = (Vector) req.getSession().getAttribute("rndobj");
			if (rndObj == null)
				return ;
		} else if (requestCode.equals("10250")) {
			// Code 10250 clears this instance's layout and answers with an empty HTML body.
			removeRandom();
			res.setContentType("text/html");
			res.getOutputStream().write("".getBytes());
		} else {
			String remainData = null;
			try {
				remainData = req.getParameter("rd");
			} catch (Exception e) {}

			// 이미지 생성: 요청코드에 의한 생성
			boolean cflag = req.getParameter("change").equals("true");
			// Without a stored layout there is nothing to reuse, so new positions are drawn
			// instead.
			if (!cflag) { // 난수를 계속 재사용
				rndObj = (Vector) req.getSession().getAttribute("rndobj");
				if (rndObj == null)
					cflag = true;
			} else {
				// A fresh layout is requested, so the old one is dropped from the session;
				// "typekeys" is also cleared unless rd is "1".
				req.getSession().removeAttribute("rndobj");
				rndObj = null;

				if (remainData == null || !remainData.equals("1")) {
					req.getSession().setAttribute("typekeys", null);
				}
			}

			// makeSumImage replaces the rndObj field, so the session attribute set next holds the
			// layout actually drawn.
			ByteArrayOutputStream baos = processVKImageBytes(requestCode, cflag, rndObj);
			imageInByte = baos.toByteArray();

			// request를 공유하는 것을 이용함.
			req.getSession().setAttribute("rndobj", rndObj);
		}
	}

	/**
	 * jsp용 클래스 - 이미지 바이트 정보를 반환
	 */
	public byte[] getImageByge() {
		// Returns null when neither constructor built an image.
		if (imageInByteII != null)
			return imageInByteII;
		return imageInByte;
	}

	/**
	 * 난수 생성기
	 */
	private int getRandomNum() {
		int randomNum = 0;
		try {
			// A new generator on each call; the result is in 0 to 11, one of the twelve key slots
			// per row, or 0 if the algorithm is unavailable.
			SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
			randomNum = prng.nextInt(12);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return randomNum;
	}

	/**
	 * 랜덤변수 2개를 얻는다.
	 */
	private int[] getRandomPoint(boolean change, Vector rndObj, int row) {
		int randomNum;
		int randomNum1;

		if (change) {
			randomNum = getRandomNum();
			// Redraws until the second value differs from the first, so a row always gets two
			// distinct blanks.
			for (randomNum1 = getRandomNum(); randomNum == randomNum1; randomNum1 = getRandomNum()) {
			}
			if (randomNum > randomNum1) {
				int tmp = randomNum;
				randomNum = randomNum1;
				randomNum1 = tmp;
			}
		} else {
			// Reuses the stored pair for this row; the returned array is a new one, so the later
			// clamping does not change the stored vector.
			randomNum = ((int[]) rndObj.elementAt(row))[0];
			randomNum1 = ((int[]) rndObj.elementAt(row))[1];
		}

		int[] ret = { randomNum, randomNum1 };
		return ret;
	}

	/**
	 * 이미지 루트 아래의 이미지 파일을 반환
	 */
	private File getImageFile(String imgPath, String subName) throws IOException {
		// Canonical paths resolve "..", so a subName that leaves the image root is rejected with
		// an IOException, which makeSumImage answers with basic.png.
		String basePath = new File(imgPath + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		File file = new File(imgPath + "/" + subName + ".png");
		if (!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("image outside image root: " + subName);
		return file;
	}

	private String getImageRoot() throws ConfigurationException {
		Config conf = new Configuration();
		return conf.getString("GPKISecureWeb.ImageRoot");
	}

	/**
	 * 생성된 키보드 난수 코드 반환(javascript Enc)
	 */
	public String getRandomNumber() throws GPKISecureWEBException {
		String retValue = "";
		for (int i = 0; i < rndObj.size(); i++) {
			int[] datas = (int[]) rndObj.elementAt(i);
			// Produces the same format the PHP constructor parses, e.g. two rows (1,4),(0,7) give
			// "1$4$0$7".
			retValue += datas[0] + "$" + datas[1];
			if (i != rndObj.size() - 1)
				retValue += "$";
		}
		if (imageInByteII != null) {
			return retValue;
		} else {
			// On the servlet path the string is encrypted with the algorithm, key and IV of the
			// GPKIKeyInfo stored under "GPKISession".
			HttpSession httpsession = req.getSession(false);
			GPKIKeyInfo keyinfo = (GPKIKeyInfo) httpsession.getAttribute("GPKISession");

			try {
				EncryptedData encdata = new EncryptedData();
				encdata.setKey(keyinfo.getAlgo(), keyinfo.getServerKey(), keyinfo.getServerIV());
				retValue = encdata.encrypt(retValue);
				return retValue;
			} catch (GPKISecureWEBException e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
	}

	public void removeRandom() {
		rndObj = null;
	}

	/**
	 * 키보드 이미지 생성의 핵심 메소드
	 */
	public BufferedImage makeSumImage(String func, boolean change, Vector pRndObj) throws IOException, ConfigurationException {
		BufferedImage bg = null;
		String imgPath = getImageRoot();
		if (pRndObj != null) {
			this.rndObj = pRndObj;
		} else {
			this.rndObj = new Vector();
		}

		// get exist image
		Vector front = new Vector();

		// One function key closes each row, in row order; the symbol layout shows "eng_n" in place
		// of the third.
		String[] funKeys = { "del", "clr", "sysbol", "enter" };
		if (func.equals("symbol"))
			funKeys[2] = "eng_n";
		int spacePoint = 0;
		try {
			for (int j = 0; j < 4; j++) {

				// row의 랜덤값을 얻는다.
				int[] rndPoint = getRandomPoint(change, rndObj, j);
				// The pair is stored before the adjustments below, and those edit the same array
				// in place, so the stored layout holds the adjusted values.
				if (change)
					rndObj.add(rndPoint);
				// Row 3 keeps its blanks at slot 4 or lower and slot 6 or higher, so slot 5 stays
				// free for the space bar; e.g. (7,11) becomes (4,11), then (4,9) in the next
				// check.
				if (j == 3) {
					if ((rndPoint[0] > 4) || (rndPoint[1] <= 5)) {
						rndPoint[0] = (rndPoint[0] > 4) ? 4 : rndPoint[0];
						rndPoint[1] = (rndPoint[1] <= 5) ? 6 : rndPoint[1];
						Logger.warn.println(this, "001======" + rndPoint[0] + " " + rndPoint[1]);
					}
				}

				if (j == 3 && rndPoint[1] > 10) {
					rndPoint[1] = 9;
					Logger.warn.println(this, "002======" + rndPoint[0] + " " + rndPoint[1]);
				} else if (j > 1 && (rndPoint[0] == 0 || rndPoint[1] == 0)) {
					// For rows 2 and 3, a zero position becomes 1, or 2 when the other is already
					// 1, keeping the blank off slot 0; e.g. (0,5) becomes (1,5).
					rndPoint[0] = (rndPoint[0] == 0) ? ((rndPoint[1] != 1) ? 1 : 2) : rndPoint[0];
					rndPoint[1] = (rndPoint[1] == 0) ? ((rndPoint[0] != 1) ? 1 : 2) : rndPoint[1];
					Logger.warn.println(this, "003======" + rndPoint[0] + " " + rndPoint[1]);
				}

				// background image
				bg = ImageIO.read(new File(imgPath + "/bground.png"));

				for (int i = 0; i < 12; i++) {
					String subName = "";

					if (rndPoint[0] == i || rndPoint[1] == i) {
						subName = "blank";
						Logger.warn.println(this, "001 " + imgPath + "/" + subName + ".png");
					} else if ((j == 3) && i == 5) {
						// spacePoint encodes the space slot as row*10+slot, 35 here; from this
						// point on, later tiles in the row use one lower image index.
						subName = "space";
						spacePoint = j * 10 + i;
						Logger.warn.println(this, "001 " + imgPath + "/" + subName + ".png");
					} else if (rndPoint[1] < i) {
						// Past both blanks the image index is the slot minus two, minus three
						// after the space; e.g. row 1, blanks (2,7), slot 9 loads "17".
						String imgName = "" + j + (i - 2);
						if (spacePoint != 0)
							imgName = "" + j + (i - 3);

						subName = func + "/" + imgName;
						Logger.warn.println(this, "003 " + imgPath + "/" + subName + ".png");
					} else if (rndPoint[0] < i) {
						// Between the blanks the index is the slot minus one, so keys keep their
						// order around the gaps.
						String imgName = "" + j + (i - 1);
						if (spacePoint != 0)
							imgName = "" + j + (i - 2);

						subName = func + "/" + imgName;
						Logger.warn.println(this, "004 " + imgPath + "/" + subName + ".png");
					} else {
						// Before the first blank the slot is the index; keys 20 and 30 load
						// shift-state images from the root instead of the func folder.
						String imgName = "" + j + i;
						if (imgName.equals("20"))
							subName = imgName + ((isShift[0]) ? "_o" : "_n");
						else if (imgName.equals("30"))
							subName = imgName + ((isShift[1]) ? "_o" : "_n");
						else
							subName = func + "/" + imgName;
						Logger.warn.println(this, "005 " + imgPath + "/" + subName + ".png");
					}

					// Image 38 would lie past the last key of row 3, so the row ends without
					// loading it.
					if (subName.indexOf("38") > -1)
						break;

					try {
						// A missing or unreadable tile falls back to basic.png, so front keeps one
						// entry per slot.
						front.add(ImageIO.read(getImageFile(imgPath, subName)));
					} catch (Exception e) {
						Logger.warn.println(this, "alternative " + imgPath + "/" + "basic.png");
						front.add(ImageIO.read(new File(imgPath + "/" + "basic.png")));
					}
					// Key 37 ends row 3 once both blanks are placed, since no key images remain.
					if (subName.indexOf("37") > -1) {
						if (i >= rndPoint[1])
							break;
					}
				}
				// front holds each row's tiles followed by its function key, 13 entries for a full
				// row, which the drawing loop relies on through i + 13 * j.
				front.add(ImageIO.read(new File(imgPath + "/" + funKeys[j] + ".png")));
				Logger.warn.println(this, "front.size()=" + front.size());
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		int width = bg.getWidth();
		int height = bg.getHeight();
		// Canvas takes the background size; JPEG encoding needs this RGB type without alpha.
		BufferedImage tmp = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = tmp.createGraphics();
		g.drawImage(bg, null, 0, 0);

		int i = 0;
		int j = 0;
		for (j = 0; j < 4; j++) {
			for (i = 0; i < 12; i++) {
				// Only the last entry, the final row's function key, stops the loop; it is drawn
				// after the inner loop.
				if (front.size() - 1 == i + 13 * j)
					break;

				// Tiles are 28 pixels square; the space is drawn 58 wide and every later slot in
				// row 3 moves right by 28.
				if (j * 10 + i == spacePoint)
					g.drawImage((BufferedImage) front.elementAt(i + 13 * j), 28 * i, 28 * j, 58, 28, null);
				else if (j * 10 + i > spacePoint)
					g.drawImage((BufferedImage) front.elementAt(i + 13 * j), 28 * i + 28, 28 * j, 28, 28, null);
				else {
					g.drawImage((BufferedImage) front.elementAt(i + 13 * j), 28 * i, 28 * j, 28, 28, null);
				}
			}
			// Entry i after the tiles is the row's function key, drawn 42 wide and shifted right
			// by 28 when it falls after the space.
			if (spacePoint < j * 10 + i) {
				g.drawImage((BufferedImage) front.elementAt(i + 13 * j), 28 * i + 28, 28 * j, 42, 28, null);
			} else
				g.drawImage((BufferedImage) front.elementAt(i + 13 * j), 28 * i, 28 * j, 42, 28, null);
			Logger.warn.println(this, "Last Position=" + (i + 13 * j));
		}

		return tmp;
	}

}
