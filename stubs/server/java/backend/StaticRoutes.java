/*
 * Part of the backend stand-in (see BackendServer): the images the server hands out by URL
 * (logos, pictures, ads). Each is a plain placeholder, a square of one colour taken from its name.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

class StaticRoutes {

	static void register(final BackendServer s) {
		s.route("GET", "images/**", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				return Response.bytes("image/png", png(p.get("rest"), 64, 64));
			}
		});
	}

	/** A PNG of the given size in one colour derived from the name. */
	static byte[] png(String name, int width, int height) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = (name.hashCode() & 0x7F7F7F) | 0x404040;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
