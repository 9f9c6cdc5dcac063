/*
 * Adds, subtracts or multiplies two boxed numbers and picks the result type by a fixed rank. Any
 * Double or Float gives a double. Otherwise any BigDecimal gives a BigDecimal, then any BigInteger
 * gives a BigInteger, then any Long gives a long, and everything else gives an int. Each private
 * helper runs the same three-way switch for one representation.
 */
package org.cyrono.impl.service.mantle.work;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * Scalar arithmetic on boxed numbers, computed in the widest type of the two operands.
 * Operation codes: '+', '-'; any other code multiplies.
 */
public final class WorkTimeNumbers {
    private WorkTimeNumbers() {}

    /**
     * The order of the checks sets the precedence, so a floating operand beats an exact one:
     * BigDecimal 1.5 with Float 2 yields Double 3.0. Short and Byte operands fall through to the
     * int path.
     */
    public static Number calculate(Number left, Number right, char operation) {
        Objects.requireNonNull(left);
        Objects.requireNonNull(right);
        if (left instanceof Double || left instanceof Float
                || right instanceof Double || right instanceof Float)
            return calculateDouble(left.doubleValue(), right.doubleValue(), operation);
        if (left instanceof BigDecimal || right instanceof BigDecimal)
            return calculateDecimal(new BigDecimal(left.toString()), new BigDecimal(right.toString()), operation);
        if (left instanceof BigInteger || right instanceof BigInteger)
            return calculateInteger(new BigInteger(left.toString()), new BigInteger(right.toString()), operation);
        if (left instanceof Long || right instanceof Long) {
            long leftValue = left.longValue();
            long rightValue = right.longValue();
            return switch (operation) {
                case '+' -> leftValue + rightValue;
                case '-' -> leftValue - rightValue;
                // Long arithmetic wraps on overflow, so Long.MAX_VALUE + 1L yields Long.MIN_VALUE
                // and is boxed as a Long.
                default -> leftValue * rightValue;
            };
        }
        // Int arithmetic also wraps and is not widened: Integer 2000000000 + Integer 2000000000
        // yields a negative Integer, not a Long.
        int leftValue = left.intValue();
        int rightValue = right.intValue();
        return switch (operation) {
            case '+' -> leftValue + rightValue;
            case '-' -> leftValue - rightValue;
            default -> leftValue * rightValue;
        };
    }

    private static Number calculateDouble(double left, double right, char operation) {
        return switch (operation) {
            case '+' -> left + right;
            case '-' -> left - right;
            default -> left * right;
        };
    }

    private static Number calculateInteger(BigInteger left, BigInteger right, char operation) {
        return switch (operation) {
            case '+' -> left.add(right);
            case '-' -> left.subtract(right);
            default -> left.multiply(right);
        };
    }

    private static Number calculateDecimal(BigDecimal left, BigDecimal right, char operation) {
        return switch (operation) {
            case '+' -> left.add(right);
            case '-' -> left.subtract(right);
            default -> left.multiply(right);
        };
    }
}
