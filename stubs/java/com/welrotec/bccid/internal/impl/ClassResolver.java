// Stand-in for a piece of the Bccid library that is not in this repository. BccidCoreManager
// reaches a helper class by number through it; the hidden table behind those numbers is not here
// and is not rebuilt, so nothing resolves.
package com.welrotec.bccid.internal.impl;

final class ClassResolver
{
    static Object resolve(int index, char key, int length) throws ClassNotFoundException
    {
        throw new ClassNotFoundException("hidden class #" + index);
    }
}
