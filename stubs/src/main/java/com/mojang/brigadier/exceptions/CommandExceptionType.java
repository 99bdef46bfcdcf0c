// Stand-in for Mojang brigadier: plain replacement with only the members this project calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
