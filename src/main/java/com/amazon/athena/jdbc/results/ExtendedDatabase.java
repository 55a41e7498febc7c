package com.amazon.athena.jdbc.results;

import lombok.Value;

/** A schema with the catalog it was listed from. */
@Value
public class ExtendedDatabase {
  String catalogName;
  String schemaName;
}
