/*
 * One open port in the ConnectionManager registry, under the key it was opened with.
 */
package com.norvazo.csjposlib.device;

final class RegistryEntry
{
    String portName;
    PortConnection port;
}
