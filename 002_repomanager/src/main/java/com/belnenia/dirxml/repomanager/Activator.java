package com.belnenia.dirxml.repomanager;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The Parcel Service plug-in. Its preference store is the instance node
 * com.belnenia.dirxml.repomanager, the node that UpdateService and RepoManagerView read directly.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.belnenia.dirxml.repomanager";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * An image of this plug-in, by its path inside the bundle such as "icons/cog.png".
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
