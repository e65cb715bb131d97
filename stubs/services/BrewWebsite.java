// Stand-in for the brew guides' website, from which the brew detail screen loads a brew's QR code.

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Run with {@code java -cp <zxing core jar> stubs/services/BrewWebsite.java <port>}.
 * GET /<objectId>/qrcode answers a PNG QR code of the brew's shared link,
 * https://recipes.example/<objectId>, the link the app shares and reads back when scanning.
 */
public class BrewWebsite {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BrewWebsite::qrCode);
        server.start();
        System.out.println("Brew website stand-in on http://127.0.0.1:" + port + "/");
    }

    static void qrCode(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length != 3 || path[1].isEmpty() || !path[2].equals("qrcode")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] png;
        try {
            BitMatrix matrix = new QRCodeWriter().encode("https://recipes.example/" + path[1], BarcodeFormat.QR_CODE, 400, 400);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
        } catch (WriterException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(png);
        }
    }
}
