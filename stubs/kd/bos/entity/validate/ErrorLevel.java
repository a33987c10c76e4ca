/*
 * Stand-in for the platform's levels of a validation message.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
