// Stand-in for Tycoon Skills (com.obnerel.tycoonskills), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonskills.skill;

import java.util.List;
import java.util.Optional;

/** The loaded skill tree (empty until set). */
public final class SkillTree {
    private static List<SkillBranch> branches = List.of();

    private SkillTree() {}

    public static List<SkillBranch> all() {
        return branches;
    }

    public static void set(List<SkillBranch> tree) {
        branches = List.copyOf(tree);
    }

    public static Optional<SkillNode> node(String id) {
        return branches.stream().flatMap(b -> b.nodes().stream()).filter(n -> n.id().equals(id)).findFirst();
    }
}
