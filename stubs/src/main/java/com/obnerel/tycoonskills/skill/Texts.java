// Stand-in for Tycoon Skills (com.obnerel.tycoonskills), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonskills.skill;

import java.util.List;

/** Lines of text shown for a branch or node. */
public record Texts(List<String> lines) {
    public static final Texts EMPTY = new Texts(List.of());
}
