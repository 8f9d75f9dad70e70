/**
 * Marks the delivery package as internal API, outside the supported public surface.
 */
@ApiStatus.Internal
package it.elsavex.cobweb.api.pack.delivery;

import org.jetbrains.annotations.ApiStatus;
