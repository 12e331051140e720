package ru.elteza.ae3.reflect;

/** Marks a reflected function whose last Java parameter takes varargs. */
interface MethodReflectedVarargs {
}
