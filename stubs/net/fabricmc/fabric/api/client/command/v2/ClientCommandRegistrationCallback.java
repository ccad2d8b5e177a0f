// Stand-in for Fabric API's ClientCommandRegistrationCallback: where client commands are registered.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    // registryAccess: the game's command build context, which the stand-in has none of.
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
