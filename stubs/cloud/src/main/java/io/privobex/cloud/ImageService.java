/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): the images that chatrooms point
 * at (sticker sets, their stickers, avatars), as the chat views load them.
 */
package io.privobex.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageService {

    private static final String PATH = "/images/";

    private final CloudServer server;

    ImageService(CloudServer server) {
        this.server = server;
        server.route(PATH, this::handle);
    }

    /** The URL of a named image: a square PNG in one colour of its own. */
    public String url(String name) {
        return "http://" + server.getHost() + PATH + name + ".png";
    }

    private void handle(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!"GET".equals(exchange.getRequestMethod()) || !name.endsWith(".png")) {
            CloudServer.error(exchange, 404, "no image " + name);
            return;
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.8f, 0.9f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
