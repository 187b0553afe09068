package com.mideria.myIDSecurityLibrary;

import java.io.Serializable;

/**
 * Base of the soft-cert maps: holds the map a subclass keeps its entries in, in a form that can
 * be serialized as a whole.
 */
abstract class SoftCertSerializeableMap {

	protected Serializable mSerializeableMap;
}
