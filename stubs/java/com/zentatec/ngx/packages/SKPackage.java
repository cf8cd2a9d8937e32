/*
 * Stand-in for the map SDK's SKPackage (com.zentatec.ngx.packages): an installed offline map
 * package, named by its code.
 */
package com.zentatec.ngx.packages;

public class SKPackage {

    private final String name;

    SKPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
