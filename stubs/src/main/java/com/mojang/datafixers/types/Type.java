// Stand-in for Mojang DataFixerUpper (com.mojang.datafixers): plain replacement with only the members this project calls.
package com.mojang.datafixers.types;

/** A data-fixer type description; never built here (block entity types are built with null). */
public abstract class Type<A> {}
