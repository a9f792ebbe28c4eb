/*
 * Unchecked exception carrying a MessageEnum. Its message is the enum's default text, formatted
 * with MessageFormat when arguments were supplied.
 */
package com.renvelor.exception;

import com.renvelor.enums.MessageEnum;

import java.text.MessageFormat;

/**
 * 业务异常信息
 *
 */
public class LwamsException extends RuntimeException {

    private final MessageEnum messageEnum;

    private final Object[] arguments;

    /**
     * Passing only the enum selects the single-argument constructor below, leaving arguments null
     * so no formatting happens.
     */
    public LwamsException(MessageEnum messageEnum, Object... args) {
        this.messageEnum = messageEnum;
        this.arguments = args;
    }

    public LwamsException(MessageEnum messageEnum) {
        this.messageEnum = messageEnum;
        this.arguments = null;
    }

    @Override
    public String getMessage() {
        String message = messageEnum.getDefaultMsg();
        if (arguments != null) {
            message = MessageFormat.format(message, arguments);
        }
        return message;
    }

    public MessageEnum getMessageEnum() {
        return messageEnum;
    }
}
