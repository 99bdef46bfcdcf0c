// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework): the gametest API, run by the host's game test server.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
    String template() default "";

    int timeoutTicks() default 100;
}
