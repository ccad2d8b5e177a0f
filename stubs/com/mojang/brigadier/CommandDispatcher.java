// Stand-in for Brigadier's CommandDispatcher: keeps the registered trees and runs a typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final ArgumentBuilder<S> root = ArgumentBuilder.literal("");

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, String> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        for (String rest = input.strip(); !rest.isEmpty(); ) {
            ArgumentBuilder<S> next = null;
            String taken = null;
            // The first child that takes the text wins, with no backtracking; Brigadier tries
            // every child and keeps the best parse.
            for (ArgumentBuilder<S> child : node.getArguments()) {
                taken = child.parse(rest, arguments);
                if (taken != null) {
                    next = child;
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown command: " + input);
            node = next;
            rest = rest.substring(taken.length()).strip();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
