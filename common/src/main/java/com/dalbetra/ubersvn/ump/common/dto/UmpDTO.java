package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;

/**
 * Very top level marker interface to show that a class is an acceptable data
 * transfer object.
 */
public interface UmpDTO extends Serializable {

}
