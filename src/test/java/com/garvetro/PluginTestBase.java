package com.garvetro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in server with the plug-in enabled as a server enables it, one op player, and images served on 127.0.0.1. */
abstract class PluginTestBase {

    /**
     * These are packed ARGB ints as getRGB returns them, ready to compare with colorAt.
     */
    static final int RED = Color.RED.getRGB();
    static final int BLUE = Color.BLUE.getRGB();
    static final int GREEN = Color.GREEN.getRGB();

    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer http;

    @TempDir
    Path folder;
    Server server;
    World world;
    Player player;
    GarveTro plugin;
    /**
     * A scheduler task sets this flag and await's polling reads it, so it is volatile.
     */
    private volatile boolean restored;

    @BeforeAll
    static void serveImages() throws IOException {
        // Port 0 lets the operating system choose a free port, which serve reads back from
        // getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // An unknown path gets a 404 with length -1, which HttpExchange takes to mean no
            // response body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
    }

    @AfterAll
    static void stopServing() {
        http.stop(0);
    }

    @BeforeEach
    void startServer() throws Exception {
        // A new server rooted in the JUnit temporary folder means each test starts with no config,
        // database or entities from earlier tests.
        server = new Server(folder.toFile(), "world");
        world = server.getWorld("world");
        player = server.addPlayer("Steve", new Location(world, 0, 64, 0), true);
        plugin = (GarveTro) server.loadPlugin(getClass().getClassLoader());
        // Queued behind the restore that onEnable schedules 20 ticks on, so it runs once that has.
        server.getScheduler().runTaskLater(plugin, () -> restored = true, 20);
    }

    @AfterEach
    void stopServer() {
        // The plugin is disabled first so it can stop its animations and close its pool before the
        // server shuts down.
        server.disablePlugin(plugin);
        server.shutdown();
    }

    /**
     * Registering a name again replaces its earlier body. The URL returned carries the port the
     * server was given.
     */
    static String serve(String name, byte[] body) {
        files.put("/" + name, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    /** A PNG whose left half is one colour and right half another. */
    static byte[] png(Color left, Color right) throws IOException {
        // The image is 64 by 32 pixels: columns 0 to 31 take the left colour and columns 32 to 63
        // the right.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) image.setRGB(x, y, (x < 32 ? left : right).getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Describes one GIF frame: a square of one colour, its side length, its offset on the 16 by 16
     * screen, and the name of its disposal method.
     */
    private record Patch(Color color, int size, int left, int top, String disposal) {}

    /** A 16 by 16 GIF of square patches, each at its place with its disposal; its middle goes red, blue, red, red. */
    static byte[] gif() throws IOException {
        Patch[] patches = {new Patch(Color.RED, 16, 0, 0, "none"), new Patch(Color.BLUE, 8, 8, 8, "restoreToPrevious"),
                new Patch(Color.GREEN, 8, 0, 0, "restoreToBackgroundColor"), new Patch(Color.BLUE, 8, 8, 0, "none")};
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (Patch patch : patches) {
                BufferedImage frame = new BufferedImage(patch.size(), patch.size(), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = frame.getGraphics();
                graphics.setColor(patch.color());
                graphics.fillRect(0, 0, patch.size(), patch.size());
                // The default per-frame metadata is edited as a native tree: ImageDescriptor takes
                // the offset and GraphicControlExtension the disposal, and setFromTree then writes
                // them back.
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                descriptor.setAttribute("imageLeftPosition", "" + patch.left());
                descriptor.setAttribute("imageTopPosition", "" + patch.top());
                ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("disposalMethod", patch.disposal());
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    /** A one-second MP4 of one colour, made by ffmpeg. */
    byte[] mp4(String color) throws Exception {
        // The clip is written into the test's temporary folder and read back whole; -y lets ffmpeg
        // overwrite an earlier clip.
        Path file = folder.resolve("clip.mp4");
        // lavfi's color source makes 64 by 64 frames of one colour for one second, and yuv420p
        // with faststart gives a widely readable MP4 with its index at the front.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=" + color + ":s=64x64:d=1",
                "-pix_fmt", "yuv420p", "-movflags", "+faststart", file.toString()).inheritIO().start();
        // The test fails unless ffmpeg finishes within 60 seconds with exit code 0.
        assertTrue(ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0, "ffmpeg made no MP4");
        return Files.readAllBytes(file);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails the test after 15 seconds with a message naming what it
        // waited for.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void command(String line) {
        server.dispatchCommand(player, line);
    }

    PlayerInteractEvent click(Action action, int x, int y, int z, BlockFace face) {
        // The face is null for clicks in the air. The event is returned so callers can check
        // isCancelled.
        return server.dispatchEvent(new PlayerInteractEvent(player, action, new Location(world, x, y, z).getBlock(), face));
    }

    boolean told(String text) {
        // Matches a substring against every message the player has received in this test.
        return player.messages.stream().anyMatch(message -> message.contains(text));
    }

    /** Places the image as a player does, on the north face of the block at x 64 5, and hands back its frames. */
    List<ItemFrame> place(String url, int width, int height, int x) throws InterruptedException {
        // Placing begins only once the restore scheduled at enable has run, so the test's images
        // are created after it.
        await("the restore at enable", () -> restored);
        // Earlier "Image placed" messages are counted so that only this placement's message ends
        // the wait below, even when a test places several images.
        int placed = (int) player.messages.stream().filter(m -> m.startsWith("Image placed")).count();
        command("/garvetro create " + url + " " + width + " " + height);
        click(Action.RIGHT_CLICK_BLOCK, x, 64, 5, BlockFace.NORTH);
        await("the image placed", () -> player.messages.stream().filter(m -> m.startsWith("Image placed")).count() > placed);
        List<String> messages = player.messages.stream().filter(m -> m.startsWith("Image placed")).toList();
        // The id is the text after "Image placed. ID: " in the newest such message.
        return framesOf(messages.get(messages.size() - 1).substring("Image placed. ID: ".length()));
    }

    /**
     * Matches on the image id tag's string value. A frame without the tag gives null, which never
     * equals the id, so it is left out.
     */
    List<ItemFrame> framesOf(String imageId) {
        return world.getEntitiesByClass(ItemFrame.class).stream().filter(frame -> imageId.equals(
                frame.getPersistentDataContainer().get(plugin.getImageIdKey(), PersistentDataType.STRING))).toList();
    }

    /** The colour the player sees at the middle of the frame's map, or 0 when it holds none. */
    int colorAt(ItemFrame frame) {
        // Server.mapIn gives the frame's map view or null, and pixel 64, 64 is the centre of the
        // 128 by 128 map canvas.
        MapView map = Server.mapIn(frame);
        return map == null ? 0 : player.getCanvas(map).toImage().getRGB(64, 64);
    }
}
