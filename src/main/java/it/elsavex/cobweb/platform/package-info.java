/**
 * Marks this platform package as internal API.
 */
@ApiStatus.Internal
package it.elsavex.cobweb.platform;

import org.jetbrains.annotations.ApiStatus;
