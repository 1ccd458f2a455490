/*
 * Servlet that wraps each GET in the decrypting request and the encrypting response, then either
 * echoes the parameters or serves the secure keyboard. Without func, the echo is placed inside the
 * configured crypto tags, so the wrapped response's writer encrypts it with the session key. With
 * func, the value's prefix chooses between the keyboard's position string, an empty body and the
 * JPEG image. A helper runs the servlet in embedded Jetty.
 */
package com.briberex.example;

import com.brisato.jdf.Config;
import com.brisato.jdf.Configuration;
import com.briberex.secureweb.SecureKeyboard;
import com.briberex.servlet.GPKIHttpServletRequest;
import com.briberex.servlet.GPKIHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example page of the secure web: the secure keyboard with a func parameter, otherwise the
 * decrypted parameters written back inside the crypto tags, so that they go out encrypted.
 */
public class SecureWebExample extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            GPKIHttpServletRequest req = new GPKIHttpServletRequest(request);
            // The wrapper is given the original request, whose session supplies the key info.
            GPKIHttpServletResponse res = new GPKIHttpServletResponse(request, response);
            String func = req.getParameter("func");
            if (func == null) {
                Config conf = new Configuration();
                StringBuffer sb = new StringBuffer();
                // When decrypted parameters exist, only those are listed; otherwise the request's
                // own parameters are.
                for (Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    sb.append(name).append("=").append(req.getParameter(name)).append("\n");
                }
                res.setContentType("text/html; charset=UTF-8");
                PrintWriter out = res.getWriter();
                // Example: with a=1 the body is the start tag, "a=1\n" and the end tag, and the
                // writer sends the part between the tags encrypted.
                out.print(conf.getString("GPKISecureWeb.CryptoTag.Start") + sb + conf.getString("GPKISecureWeb.CryptoTag.End"));
                out.close();
                return;
            }
            SecureKeyboard keyboard = new SecureKeyboard(req, res);
            // A func starting with "10248" returns the position string as text, one starting with
            // "10250" writes no body, and any other value returns the image.
            if (func.startsWith("10248")) {
                res.setContentType("text/html; charset=UTF-8");
                res.getWriter().print(keyboard.getRandomNumber());
            } else if (!func.startsWith("10250")) {
                res.setContentType("image/jpeg");
                res.getOutputStream().write(keyboard.getImageByge());
            }
        } catch (Exception e) {
            // Every failure, decryption errors included, reaches the container as a
            // ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * Starts the example on localhost and the given port (0 for any free port).
     */
    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        // SESSIONS turns on the HttpSession that carries the key info from one request to the
        // next.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(SecureWebExample.class, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The port defaults to 8080 when no argument is given, and join blocks until the server
        // stops.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SecureWebExample on " + server.getURI());
        server.join();
    }
}
