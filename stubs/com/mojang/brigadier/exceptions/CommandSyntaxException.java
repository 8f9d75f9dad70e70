// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        // A stack trace is never recorded here, while brigadier records one by default.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    public Message getRawMessage() {
        return this.message;
    }
}
