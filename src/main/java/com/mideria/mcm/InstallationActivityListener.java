package com.mideria.mcm;

/**
 * An {@link InstallationListener} that the provisioner registers while the system's key chain
 * installation screen runs.
 */
public interface InstallationActivityListener extends InstallationListener {
}
