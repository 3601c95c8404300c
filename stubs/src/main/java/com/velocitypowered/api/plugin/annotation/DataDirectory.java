/* Stand-in for Velocity: injects the plug-in's data directory. */
package com.velocitypowered.api.plugin.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface DataDirectory {
}
