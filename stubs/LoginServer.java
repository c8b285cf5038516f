// 登录服务器的替身（真正的服务器无法获得）：只回答登录请求。
// POST /gpsAndroid/login，表单 username、password；在 stubs/users.properties 的用户表中则回答 1，否则 0。
// 启动：java stubs/LoginServer.java [端口，默认8080]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LoginServer
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("登录服务器替身已启动：http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // 在本机的端口上启动（0为任意空闲端口）
    public static HttpServer start(int port) throws Exception
    {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream("stubs/users.properties"))
        {
            users.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gpsAndroid/login", exchange ->
        {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&"))
            {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                {
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            String password = users.getProperty(String.valueOf(form.get("username")));
            boolean ok = "POST".equals(exchange.getRequestMethod()) && password != null && password.equals(form.get("password"));
            byte[] reply = (ok ? "1" : "0").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }
}
