package com.dalbetra.ubersvn.persistence;

import org.hibernate.dialect.HSQLDialect;

/**
 * Hibernate's HSQLDialect for the HSQLDB 1.8 database the server runs. The stock dialect reads the
 * existing sequences from INFORMATION_SCHEMA.SEQUENCES, which only HSQLDB 2 has, so the schema
 * update fails on 1.8; there the same columns are in INFORMATION_SCHEMA.SYSTEM_SEQUENCES.
 */
public class HSQLDB18Dialect extends HSQLDialect {

    @Override
    public String getQuerySequencesString() {
        return "select * from information_schema.system_sequences";
    }
}
