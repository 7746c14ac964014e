package util;

//The base of every context.
public abstract class AbstractContext {
}
