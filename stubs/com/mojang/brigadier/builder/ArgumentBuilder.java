// Stand-in for Brigadier's argument builders, each also a node of the command tree: a word, or a named argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArgumentBuilder<S> {

    private final String name;
    private final StringArgumentType type;
    private final List<ArgumentBuilder<S>> arguments = new ArrayList<>();
    private Command<S> command;

    private ArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    public static <S> ArgumentBuilder<S> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static <S> ArgumentBuilder<S> argument(String name, StringArgumentType type) {
        return new ArgumentBuilder<>(name, type);
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> argument) {
        arguments.add(argument);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public List<ArgumentBuilder<S>> getArguments() {
        return arguments;
    }

    public Command<S> getCommand() {
        return command;
    }

    // The start of input that this node takes, or null; an argument's value goes into values.
    public String parse(String input, Map<String, String> values) {
        if (type == null) return input.split(" ", 2)[0].equals(name) ? name : null;
        String value = type.parse(input);
        values.put(name, value);
        return value;
    }
}
