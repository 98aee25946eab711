// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    @Override
    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    boolean hasPermission(String permission);

    String getName();
}
