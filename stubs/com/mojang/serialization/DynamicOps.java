// Stand-in for DataFixerUpper's DynamicOps: names the data form a codec works on (stubs/).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
