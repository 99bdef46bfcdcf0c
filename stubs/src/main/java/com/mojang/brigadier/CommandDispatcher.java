// Stand-in for Mojang brigadier: plain replacement with only the members this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** How far the input got: the deepest node reached, its arguments, the cursor and the error that stopped it. */
    private record Parsed<S>(CommandNode<S> node, Map<String, Object> args, int cursor, CommandSyntaxException error) {
        boolean complete(int length) {
            return error == null && cursor == length;
        }
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parsing and running happen in one call here. Brigadier also offers parse and
     * execute(ParseResults) and follows redirects and forks, which nodes in this stub cannot have.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new StringReader(input), source, new HashMap<>());
        StringReader reader = new StringReader(input);
        reader.setCursor(parsed.cursor());
        if (reader.canRead()) {
            if (parsed.error() != null) throw parsed.error();
            throw (parsed.node() == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        Command<S> command = parsed.node().getCommand();
        if (command == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return command.run(new CommandContext<>(source, input, parsed.args()));
    }

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        int length = reader.getString().length();
        CommandSyntaxException error = null;
        int errors = 0;
        Parsed<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new HashMap<>(args);
            try {
                Object value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(r);
                if (child instanceof ArgumentCommandNode) a.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                error = e;
                errors++;
                continue;
            }
            Parsed<S> p;
            if (r.canRead(2)) {
                r.skip();
                p = parse(child, r, source, a);
            } else {
                p = new Parsed<>(child, a, r.getCursor(), null);
            }
            // Keeps the first branch unless a later one reads the whole input without an error.
            // Brigadier instead sorts all candidates, putting fully read, error-free ones first.
            if (best == null || p.complete(length) && !best.complete(length)) best = p;
        }
        // Keeps a child's error only when exactly one child failed; with several, execute falls
        // back to the generic messages.
        return best != null ? best : new Parsed<>(node, args, reader.getCursor(), errors == 1 ? error : null);
    }
}
