/*
 * Stores placed images in a SQLite file, images.db in the plugin's data folder, reached through a
 * HikariCP pool. init must run before any other call, because it creates the pool and the frames
 * table. getConnection, saveImage and loadAllImages each borrow a pooled connection and give it
 * back through try-with-resources. Each image is one row keyed by its UUID string, holding its
 * anchor block, facing, size, URL and type, and readImage turns a row back into an AnimatedImage.
 * SQL failures in init, saveImage and loadAllImages are logged, not thrown.
 */
package com.garvetro.storage;

import com.garvetro.GarveTro;
import com.garvetro.model.AnimatedImage;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public class Database {

    private final GarveTro plugin;
    /**
     * This stays null until init sets it, and close checks for that, so closing before init does
     * nothing.
     */
    private HikariDataSource dataSource;

    public Database(GarveTro plugin) {
        this.plugin = plugin;
    }

    public void init() {
        // The data folder is created first because SQLite needs the directory that holds the
        // database file to exist.
        plugin.getDataFolder().mkdirs();
        HikariConfig config = new HikariConfig();
        // An absolute path keeps the JDBC URL independent of the server's working directory.
        config.setJdbcUrl("jdbc:sqlite:" + new File(plugin.getDataFolder(), "images.db").getAbsolutePath());
        config.setPoolName("GarveTro");
        this.dataSource = new HikariDataSource(config);

        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets init run on every enable and keep the rows already saved. The
            // scale column holds the width in frames, as the placement tests read it back.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS frames ("
                    + "id TEXT PRIMARY KEY, owner_uuid TEXT NOT NULL, world TEXT NOT NULL, "
                    + "x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, facing TEXT NOT NULL, "
                    + "scale INTEGER NOT NULL, height INTEGER NOT NULL, url TEXT NOT NULL, type TEXT NOT NULL)");
        } catch (SQLException e) {
            // The failure is only logged, so enabling continues even without the table.
            plugin.getLogger().severe("Failed to create the frames table: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * After this the pool refuses new connections, and LifecycleTest expects getConnection to
     * throw SQLException.
     */
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }

    public void saveImage(AnimatedImage image) {
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO frames "
                     + "(id, owner_uuid, world, x, y, z, facing, scale, height, url, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Location loc = image.getLocation();
            stmt.setString(1, image.getId().toString());
            stmt.setString(2, image.getOwnerId().toString());
            // Only the world name and whole block coordinates are kept, so any fractional part of
            // the location is lost.
            stmt.setString(3, loc.getWorld().getName());
            stmt.setInt(4, loc.getBlockX());
            stmt.setInt(5, loc.getBlockY());
            stmt.setInt(6, loc.getBlockZ());
            // The facing is stored by enum name, and readImage parses it back with
            // BlockFace.valueOf.
            stmt.setString(7, image.getFacing().name());
            stmt.setInt(8, image.getScale());
            stmt.setInt(9, image.getHeight());
            stmt.setString(10, image.getUrl());
            stmt.setString(11, image.getType());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save image to DB: " + e.getMessage());
        }
    }

    /**
     * Returns the rows read before any error, or an empty list if the query fails at once; the
     * result is never null.
     */
    public List<AnimatedImage> loadAllImages() {
        List<AnimatedImage> images = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM frames");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                images.add(readImage(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load images from DB: " + e.getMessage());
        }
        return images;
    }

    /** The image in the result set's current row of frames. */
    public static AnimatedImage readImage(ResultSet rs) throws SQLException {
        // A world name that is not loaded gives Bukkit.getWorld's null inside the Location. A
        // facing name that is not a BlockFace constant makes valueOf throw
        // IllegalArgumentException.
        return new AnimatedImage(
            UUID.fromString(rs.getString("id")),
            UUID.fromString(rs.getString("owner_uuid")),
            new Location(Bukkit.getWorld(rs.getString("world")), rs.getInt("x"), rs.getInt("y"), rs.getInt("z")),
            BlockFace.valueOf(rs.getString("facing")),
            rs.getInt("scale"),
            rs.getInt("height"),
            rs.getString("url"),
            rs.getString("type")
        );
    }
}
