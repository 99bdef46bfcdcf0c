// Stand-in for Mojang brigadier: plain replacement with only the members this project calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Plain strings here, unlike brigadier, which keeps Suggestion objects with a range.
 */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    public List<String> getList() {
        return list;
    }
}
