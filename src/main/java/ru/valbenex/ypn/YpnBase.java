/*
 * Declares an abstract type with no members, so subclasses inherit nothing from it.
 */
package ru.valbenex.ypn;

public abstract class YpnBase {
}
