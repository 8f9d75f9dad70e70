// Stand-in for Minecraft's net.minecraft.commands.arguments.IdentifierArgument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

/** A "namespace:path" argument, read up to the next space. */
public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads everything up to a space, unlike Minecraft, which stops at the first character not
        // allowed in an identifier.
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return Identifier.parse(text);
        } catch (RuntimeException exception) {
            reader.setCursor(start);
            throw new CommandSyntaxException(() -> "Invalid identifier '" + text + "': " + exception.getMessage());
        }
    }
}
