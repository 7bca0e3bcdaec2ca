package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The stand-in server's answers to the push-token requests, and the image a picture push shows.
 */
public class PushRoutes {

    /** Width and height of the image at /push/image. */
    public static final int IMAGE_WIDTH = 64, IMAGE_HEIGHT = 32;

    /** The push tokens the server holds: it would send the game's pushes to these devices. */
    public static final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    static void register(final StandInServer server) {
        tokens.clear();
        server.route("/push/register", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                server.checkClientSecret(call.params.optString("client_secret"));
                tokens.add(call.require("push_token"));
                return null;
            }
        });
        server.route("/push/unregister", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) throws StandInServer.ApiError {
                server.checkClientSecret(call.params.optString("client_secret"));
                call.require("userkey");
                if (!tokens.remove(call.require("push_token"))) {
                    throw new StandInServer.ApiError(-301, "UNKNOWN_PUSH_TOKEN");
                }
                return null;
            }
        });
        server.route("/push/image", new StandInServer.Route() {
            @Override
            public Object answer(StandInServer.Call call) {
                BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < IMAGE_WIDTH; x++) {
                    for (int y = 0; y < IMAGE_HEIGHT; y++) {
                        image.setRGB(x, y, Color.ORANGE.getRGB());
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "png", png);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return png.toByteArray();
            }
        });
    }
}
