/*
 * Adds nothing to ParamBundle; it only gives that type a name in this storage package.
 */
package com.tormerio.commons.storage;

import net.vallara.common.utils.ParamBundle;

public class StorageBase extends ParamBundle{

}
