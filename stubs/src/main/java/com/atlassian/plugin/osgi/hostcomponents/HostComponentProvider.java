// Stand-in for the plug-in system's host component provider: registers host objects for plug-ins.
package com.atlassian.plugin.osgi.hostcomponents;

public interface HostComponentProvider {
    void provide(ComponentRegistrar registrar);
}
