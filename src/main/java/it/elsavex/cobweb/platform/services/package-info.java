/**
 * Marks this package's service types as internal API, not for outside use.
 */
@ApiStatus.Internal
package it.elsavex.cobweb.platform.services;

import org.jetbrains.annotations.ApiStatus;
