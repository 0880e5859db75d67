/*
 * Get and set the owner, source-maid and target-maid UUIDs on a BioTech task.
 */
package dev.dalreto.feedmepackages.compat.biotech;

import java.util.UUID;

public interface BiotechTaskLink {
  UUID fmp$target();

  UUID fmp$source();

  UUID fmp$owner();

  void fmp$target(UUID value);

  void fmp$source(UUID value);

  void fmp$owner(UUID value);
}
