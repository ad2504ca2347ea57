package com.belnenia.dirxml.repomanager.views;

import com.belnenia.dirxml.repomanager.model.IDMPackageRepo;
import com.belnenia.dirxml.repomanager.model.IDMPackageVersion;
import com.belnenia.dirxml.repomanager.model.IDMPkgRepoDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers, so callers never create an instance; the state it leaves behind is
 * the JVM-wide authenticator and the preference nodes it writes.
 */
public class RepoTools {

	/**
	 * Platform line separator, used only to break lines inside dialog messages.
	 */
	private final static String nl = System.getProperty("line.separator");
	
	/**
	 * Downloads the URL to a temp file, then parses it into a DOM. Any download or parse failure
	 * is printed and yields null, so callers must null-check the result.
	 */
	public static Document readSiteXmlFromUrl(URL siteXmlUrl)
	{
		Tracer.trace(2, "Calling RepoTools.readSiteXmlFromUrl(" + siteXmlUrl.toString() + ")");

		File xmlFile = downloadFileFromURL(siteXmlUrl);
		// A null file means the download failed; isFile also rejects a path that is not a regular
		// file.
		if (xmlFile != null && xmlFile.isFile()) {
			try (FileInputStream  file = new FileInputStream(xmlFile)) {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				return builder.parse(file);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(DOMException e) {
				Tracer.trace(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// This broad catch also takes SAXException from malformed XML, which has no catch
				// of its own.
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Opens the URL, through the first proxy the proxy service selects for it when there is one.
	 * It streams the body into a new temp file and returns that file, or null on any failure.
	 */
	public static File downloadFileFromURL(URL website)
	{
		Tracer.trace(2, "Calling RepoTools.downloadFileFromURL(" + website.toString() + ")");

		URLConnection conn;
		IProxyService proxyService = null;
		IProxyData[] proxyDataForHost = null;
		
		try{
			try {
				// There may be no service registered, or the URL may not convert to a URI; either
				// exception is swallowed and the download falls back to a direct connection.
				proxyService = (IProxyService) RepoManagerView.proxyTracker.getService();
				proxyDataForHost = proxyService.select(website.toURI());
			}
			catch (Exception e) {
				// Continue without setting the proxy
			}

			//connect
			if (proxyService != null && proxyDataForHost != null && proxyDataForHost.length != 0 && proxyDataForHost[0].getHost() != null) {
				//TODO: For multiple proxies, loop through proxyDataForHost, try each proxy and verify url.isAvailable()
				String proxyhost = proxyDataForHost[0].getHost();
				int proxyport = proxyDataForHost[0].getPort();
				String proxyuser = proxyDataForHost[0].getUserId();
				String proxypass = proxyDataForHost[0].getPassword();
				Tracer.trace(2, "Using proxy " + proxyhost + ":" + proxyport);
		        // The proxy is always built as HTTP type; the selected entry's type is not
		        // consulted.
		        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost, proxyport));
				// Credentials are installed only when both user and password are set; otherwise
				// the proxy is used without authentication.
				if (proxyuser != null && proxypass != null) {
					Tracer.trace(3, "Authenticating as "+ proxyuser);
			        // setDefault is JVM-wide: this authenticator stays installed for every later
			        // connection in the process, so it answers proxies only, never a server.
			        Authenticator.setDefault (new Authenticator() {
				        @Override
				        public PasswordAuthentication getPasswordAuthentication() {
				            if (getRequestorType() != RequestorType.PROXY)
				                return null;
				            return new PasswordAuthentication (proxyuser, proxypass.toCharArray());
				        }
				    });
				}
		        conn = website.openConnection(proxy);
			}
			else {
				Tracer.trace(2, "Using direct connection.");
				conn = website.openConnection();
			}
			// The file goes in the default temp directory, and deleteOnExit keeps it readable by
			// callers until the JVM ends, so callers have nothing to clean up.
			File destination = File.createTempFile("temp_com.belnenia.dirxml.repomanager", "download");
			destination.deleteOnExit();
			// Caching is turned off so a repeated download of the same URL fetches fresh content.
			conn.setUseCaches(false);
			try (ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
					FileOutputStream fos = new FileOutputStream(destination)) {
				// Copies up to Integer.MAX_VALUE bytes from the stream into the file, starting at
				// offset 0; the try-with-resources closes both channels before the file is
				// returned.
				fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
			}
			return destination;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static File getFileFromRepo(IDMPackageRepo repo, String filename)
	{
		Tracer.trace(2, "Calling RepoTools.getFileFromRepo(" + repo.toString() + "," + filename+ ")");

		String repoUrl = repo.getUrl();
		if (repoUrl.startsWith("file://")) {
			// Get file from local directory
			repoUrl = repoUrl.replaceAll("(?i)^file://", "");
			// The two parts are joined without a separator, so a repo URL ending in a slash gives
			// repoDir/features/. For a bare name such as site.xml the directory part is empty, and
			// path is the repo root itself.
			String path = repoUrl + filename.replaceFirst("[^/]*?$", "");
			String file = filename.replaceFirst("^.*/", "");
			File f = new File(path, file);
			if (f.exists()) {
				Tracer.trace(3, "Opening Path " + f.getPath());
			} else {
				Tracer.trace(3, f.getPath() + " not found");
			}
			return f;
		}
		return null;
	}

	/**
	 * Parses the repo's site.xml from disk with the same factory settings as readSiteXmlFromUrl.
	 * It returns null for a non-file repo, a missing file or any parse error.
	 */
	public static Document readSiteXmlFromRepo(IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.readSiteXmlFromRepo(" + repo.toString() + ")");

		File xmlFile = getFileFromRepo(repo,"site.xml");
		if (xmlFile != null && xmlFile.isFile()) {
			try (FileInputStream  file = new FileInputStream(xmlFile)) {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				return builder.parse(file);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(DOMException e) {
				Tracer.trace(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Reorders the feature elements by url and serializes the DOM with indentation. It then
	 * post-processes the text and overwrites the repo's own site.xml in UTF-8.
	 */
	private static void writeSiteXmlToRepo(IDMPackageRepo repo, Document xmlDoc)
	{
		Tracer.trace("Calling RepoTools.writeSiteXmlToRepo(" + repo.toString() + ")");

		File xmlFile = getFileFromRepo(repo,"site.xml");
		// Nothing is written unless site.xml already exists as a regular file, so the repo must
		// have been initialized first.
		if (xmlFile.isFile()) {
			try {
				XPath xPath = XPathFactory.newInstance().newXPath();
				//Get site node
				Node site = (Node) xPath.compile("/site").evaluate(xmlDoc,XPathConstants.NODE);
				// Remove and replace site feature nodes and use sorted DOM structure.
				NodeList featureNodes = xmlDoc.getElementsByTagName("feature");
				if (featureNodes != null && site != null) {
					// getElementsByTagName returns a live list, so each replaceChild and
					// appendChild below changes what item(i) returns on later passes.
					Node[] sortedFeatureNodes = NodeListSorter.sort(featureNodes, "url");
					for (int i=0 ; i < featureNodes.getLength() ; i++)  {
						// Example with urls c, a, b, sorted a, b, c: at i=0, a takes c's slot and
						// leaves its own, and c is appended to site. The list now reads a, b, c,
						// so later passes find matches and change nothing.
						if (sortedFeatureNodes[i] != featureNodes.item(i)) {
							Node oldNode = featureNodes.item(i).getParentNode().replaceChild(sortedFeatureNodes[i], featureNodes.item(i));
							// The displaced node is re-added at the end of site, so every feature
							// stays in the document and the length the loop reads does not change.
							site.appendChild(oldNode);
						}
					}
				}
				// Serialize the document
				StringWriter sw = new StringWriter();
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				tf.transform(new DOMSource(xmlDoc), new StreamResult(sw));

				//Reduce the number of newlines introduced in too many places
				String xmlText = sw.toString();
				// Order matters: CRLF is folded to "\n" first so the blank-line pattern below sees
				// every break. Example: "/>\r\n\t\r\n<feature" becomes "/>\n\t\n<feature", then
				// "/>\n<feature", then "/>\n\t<feature". Lines of spaces, which newer JDKs indent
				// old whitespace into, are folded the same way.
				xmlText = xmlText.replaceAll("\r\n", "\n");
				xmlText = xmlText.replaceAll("\n([ \t]*\n)+", "\n");
				// Pulls the root element onto the XML declaration line, the same layout
				// initializeNewRepo writes.
				xmlText = xmlText.replaceAll("\n<site", "<site");
				// A feature element that follows a self-closing element at column zero gets one
				// tab of indent.
				xmlText = xmlText.replaceAll("/>\n<feature", "/>\n\t<feature");
			    xmlText = xmlText.replaceFirst("  \n\t<feature", "  \n<feature");
				// Drops one trailing line break so the file ends at the closing tag.
				xmlText = xmlText.replaceFirst("\n$", "");
				// The serializer adds standalone="no" to the declaration; removing it keeps the
				// declaration as initializeNewRepo writes it.
				xmlText = xmlText.replaceFirst(" standalone=\"no\"", "");
				//write actual file
				FileWriter fw = new FileWriter(xmlFile, StandardCharsets.UTF_8);
				fw.write(xmlText);
				fw.close();
			}  catch (TransformerException | IOException e) {
				e.printStackTrace();
			} catch(DOMException e) {
				Tracer.trace(e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes pkg available in repo. For INSTALLED, the version's JARs are copied and its feature is
	 * unpacked. For other repos, site.xml gains a feature element only after the JAR copy
	 * succeeds, so a failed copy leaves the index unchanged.
	 */
	static void addPkgVersionToRepo(IDMPackageVersion pkg, IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.addPkgVersionToRepo(" + pkg.toString() + "," + repo.toString() + ")");
		
		if (repo.getName().equals(IDMPackageRepo.INSTALLED)) {
			addPkgVersionToDesigner(pkg, repo);
		}
		else {
			// Creates the repo layout only when the repo folder exists but has no site.xml yet; an
			// existing repo is left as is.
			initializeNewRepo(repo);
			Document siteXML = readSiteXmlFromRepo(repo);
			if (siteXML != null) {
				try {
					XPath xPath = XPathFactory.newInstance().newXPath();
					//Get site node
					Node site = (Node) xPath.compile("/site").evaluate(siteXML,XPathConstants.NODE);
					// Copy the JAR files
					if (site != null && copyPkgVersionJarsToRepo(pkg, repo)) {
						// Append a new feature node to the site node.
						Element newFeature = siteXML.createElement("feature");
						// Example: shortname ABC gives id ABC.feature, which
						// removePkgVersionFromRepo later matches together with the version.
						newFeature.setAttribute("id", pkg.getShortname()+".feature");
						newFeature.setAttribute("url", pkg.getFeatureUrl());
						newFeature.setAttribute("version", pkg.getVersion());
						// No check is made for an element with the same id and version, so adding
						// the same version twice appends a second element.
						site.appendChild(newFeature);
						// Now write the file
						writeSiteXmlToRepo(repo,siteXML);
					}
				} catch(DOMException e) {
					Tracer.trace(e.getMessage());
					e.printStackTrace();
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * For the INSTALLED repo, copies the JARs in, extracts the feature JAR into a folder named
	 * like it without .jar, then deletes the JAR. Features are kept unpacked there, while plugins
	 * stay as JARs.
	 */
	static void addPkgVersionToDesigner(IDMPackageVersion pkg, IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.addPkgVersionToDesigner(" + pkg.toString() + "," + repo.toString() + ")");
		
		if (copyPkgVersionJarsToRepo(pkg,repo)) {
			// replaceFirst removes the first .jar anywhere in the path; features/a_1.0.jar becomes
			// features/a_1.0.
			File featuresDir = getFileFromRepo(repo, pkg.getFeatureUrl().replaceFirst("\\.jar", ""));
			File featureJar = getFileFromRepo(repo, pkg.getFeatureUrl());
			try (ZipFile featureZip = new ZipFile(featureJar)) {
				JarTools.unzip(featureZip, featuresDir);
				featureZip.close();
				// After this only the unpacked feature folder remains, which
				// copyPkgVersionJarsToRepo re-zips when this repo later serves as a source.
				featureJar.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true when the destination already holds both JARs or after both are copied, false
	 * when the source repo lacks either of them.
	 */
	private static Boolean copyPkgVersionJarsToRepo(IDMPackageVersion pkg, IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.copyPkgVersionJarsToRepo(" + pkg.getShortname() + "," + repo.toString() + ")");

		String featureJarFileName = pkg.getFeatureUrl();
		String pluginJarFileName = pkg.getPluginUrl();
		Boolean moveFeatureJar = false;
		File destFeatureJar = getFileFromRepo(repo, featureJarFileName);
		File destPluginJar = getFileFromRepo(repo, pluginJarFileName);
		if (destFeatureJar != null && destPluginJar != null) {
			if (destFeatureJar.exists() && destPluginJar.exists()) {
				Tracer.trace(2, "Destination Feature/Plugin JARs already exist");
			}
			else {
				Tracer.trace(2, "Destination Feature/Plugin JARs do not exist");
				// Use the first repo holding this package version as source
				Tracer.trace(2, "Found " + pkg.getShortname() + ", " + pkg.getVersion() );
				// pkg.getRepos() must hold at least one repo; its first entry is the source even
				// when other repos also hold the version.
				IDMPackageRepo srcRepo = pkg.getRepos().get(0);
				File srcFeatureJar = getFileFromRepo(srcRepo, featureJarFileName);
				// If we only have a feature directory, create it as a jar first
				if (! srcFeatureJar.exists()) {
					// Example: features/a_1.0.jar maps to the folder features/a_1.0/, the unpacked
					// layout addPkgVersionToDesigner leaves behind.
					File srcFeatureDir = getFileFromRepo(srcRepo, featureJarFileName.replaceFirst("\\.jar$", "/"));
 					if (srcFeatureDir.isDirectory()) {
						// The zip is written to the path where the source JAR was looked for, so
						// srcFeatureJar now names a real file.
						JarTools.zipFeature(srcFeatureDir.getAbsolutePath(), srcFeatureJar.getAbsolutePath());
						//also move this file, no copy as we do not want to keep the compressed jar over here 
						moveFeatureJar = true;
					}
				}
				File srcPluginJar = getFileFromRepo(srcRepo, pluginJarFileName);
				// Both source files must be regular files; if either is missing, nothing is copied
				// and the method returns false.
				if (srcFeatureJar.isFile() && srcPluginJar.isFile()) {
					try {
						// COPY_ATTRIBUTES carries over file attributes such as the modification
						// time. Without REPLACE_EXISTING, a copy throws an IOException when that
						// destination file already exists, which can happen when only one of the
						// two JARs was present.
						CopyOption[] copyOptions = new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES };
						if (moveFeatureJar) {
							Tracer.trace(3, "Moving "+srcFeatureJar.toPath().toString() + " to "+destFeatureJar.toPath().toString());
							Files.move(srcFeatureJar.toPath(), destFeatureJar.toPath());
						}
						else {
							Tracer.trace(3, "Copying "+srcFeatureJar.toPath().toString() + " to "+destFeatureJar.toPath().toString());
							Files.copy(srcFeatureJar.toPath(), destFeatureJar.toPath(), copyOptions);
						}
						Tracer.trace(3, "Copying "+srcPluginJar.toPath().toString() + " to "+destPluginJar.toPath().toString());
						Files.copy(srcPluginJar.toPath(), destPluginJar.toPath(), copyOptions);
						// The destination repo is recorded on pkg only after both files are in
						// place.
						pkg.addRepo(repo);
						return true;
					} catch (IOException e) {
						Tracer.trace(e.getMessage());
						e.printStackTrace();
						return false;
					}
				}
				return false;
			}
			// Reached when both destination files already exist; pkg.getRepos() is not updated in
			// that case.
			return true;
		}
		else {
			Tracer.trace(2, "Destination Feature/Plugin JAR file is null");
		}
		return false;
	}

	/**
	 * Reverses addPkgVersionToRepo. INSTALLED only loses its files, while other repos lose the
	 * first feature element matching id and version from site.xml, then both JARs. The JARs are
	 * deleted even when no matching element was found.
	 */
	static void removePkgVersionFromRepo(IDMPackageVersion pkg, IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.removePkgVersionFromRepo(" + pkg.toString() + "," + repo.toString() + ")");

		if (repo.getName().equals(IDMPackageRepo.INSTALLED)) {
			// Remove JARs from designer
			deletePkgVersionJarsFromDesigner(pkg,repo);
		}
		else {
			initializeNewRepo(repo);
			Document siteXML = readSiteXmlFromRepo(repo);
			if (siteXML != null) {
				try {
					XPath xPath = XPathFactory.newInstance().newXPath();
					// Shortname and version go into the XPath inside double quotes. Example:
					// shortname ABC, version 1.0 give /site/feature[@id="ABC.feature" and
					// @version="1.0"][1].
					Node thisFeature = (Node) xPath.compile("/site/feature[@id=\""+pkg.getShortname()+".feature\" and @version=\""+pkg.getVersion()+"\"][1]").evaluate(siteXML,XPathConstants.NODE);
					if (thisFeature != null) {
						thisFeature.getParentNode().removeChild(thisFeature);
						writeSiteXmlToRepo(repo,siteXML);
					}
					// Then remove the JAR file
					deletePkgVersionJarsFromRepo(pkg,repo);
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	static Boolean deletePkgVersionJarsFromDesigner(IDMPackageVersion pkg, IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.deletePkgVersionJarsFromDesigner(" + pkg.toString() + "," + repo.toString() + ")");
		
		String featureJarFileName = pkg.getFeatureUrl().replaceFirst("\\.jar","");
		String pluginJarFileName = pkg.getPluginUrl();
		File destFeatureJar = getFileFromRepo(repo, featureJarFileName);
		File destPluginJar = getFileFromRepo(repo, pluginJarFileName);
		if (destFeatureJar != null && destPluginJar != null) {
			Tracer.trace(2, "Destination Feature/Plugin JARs exist");
			// The repo is dropped from pkg before the deletes, so pkg no longer lists it even if a
			// delete then fails.
			pkg.removeRepo(repo);
			try {
				JarTools.delete(destFeatureJar);
				JarTools.delete(destPluginJar);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			Tracer.trace(2, "Destination Feature/Plugin JARs do not exist");
		}
		return false;
	}

	/**
	 * Runs the interactive flow that registers a folder as a repo and appends it to the repo JSON
	 * in the preferences. The folder must be empty or already hold site.xml, features and plugins,
	 * and the name must not match a repo or column name. Returns the new repo, or null when the
	 * user cancels or initialization fails.
	 */
	static IDMPackageRepo addLocalRepoToDesigner(final Set<String> repoNames, final Set<String> columnNames) 
	{
		Tracer.trace("Calling RepoTools.addLocalRepoToDesigner()");

		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		// Plugin preference node that holds the last browse location; an unset key yields null,
		// and the dialog opens at its default folder.
		Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
		// 1. Select Folder
		boolean verified = false;
		String newRepopath = prefs.get("AddRepoBrowserLastUsedPath", null);
		File newRepodir = null;
		List<String> files = null;

		//---------------------------------------
		//Browse folder and verify folder path...
		//---------------------------------------
		DirectoryDialog selectFolder = new DirectoryDialog(shell, SWT.MULTI);
		selectFolder.setFilterPath(newRepopath);
		selectFolder.setMessage("Please select an existing package repository or create a new one by selecting an empty folder.");
		// Repeats until the choice is valid; an invalid folder shows a warning and the dialog
		// reopens at that same folder.
		while (! verified) {
			newRepopath = selectFolder.open();
			Tracer.trace(newRepopath);
			selectFolder.setFilterPath(newRepopath);
			Tracer.trace(2, "New repo path: " + newRepopath);
			if (newRepopath == null) {
				//user has canceled the browse dialog
				return null;
			}
			else {
				// 2. check if: 
				//   1) it is completely empty and ask to create a new repo there.
				//   2) it has all files for a repo directory, otherwise cancel 
				newRepodir = new File (newRepopath);
				files = Arrays.asList(newRepodir.list());
				// An empty folder is taken for a new repo; a non-empty one must contain all three
				// of site.xml, features and plugins, and extra entries are allowed.
				if (files.size() == 0) {
					//the folder is empty, seems new repos will be created here
					verified = true;
				}
				else if (! (files.contains("site.xml") && files.contains("features") && files.contains("plugins"))) {
					// the folder has an invalid content
					MessageDialog dialog = new MessageDialog(shell, "Add package repository", null, "The folder "+newRepopath+" is not empty and is no package repository. Please choose an existing repository or an empty folder to crate a new one.", MessageDialog.WARNING, new String[] {"OK"}, 0);
					dialog.open();
				}
				else {
					//pick repo name here...
					verified = true;
				}
			}
		}
		
		// 2. Ask for repo name from user
		InputDialog enterName = new InputDialog(shell, "Add package repository", "Please enter a name for the package repository at"+nl+nl+newRepopath+nl, newRepodir.getName(),
				new IInputValidator() {
					public String isValid(String newText) {
						// Any non-null return marks the input invalid and disables OK, so the
						// empty string blocks an empty name without showing a message. Names are
						// compared exactly, so a case variant of an existing name passes.
						if (newText.equals("")) {
							return "";
						} else if (repoNames.contains(newText)) {
							return "A repo named " + newText + " already exists. Please choose a different name.";
						} else if (columnNames.contains(newText)) {
							return "A table column named " + newText + " already exists. Please choose a different name.";
						}
						return null;
					}
				});
		enterName.setBlockOnOpen(true);
		if (enterName.open() == InputDialog.CANCEL)
		{
			// User clicked the cancel button, abort
			return null;
		}
		else
		{
			// User clicked OK
			String newReponame = enterName.getValue();
			Tracer.trace(2, "New repo name: " + newReponame);

			// 3. If folder file is empty (size 0):
			//		create features and plugins dir
			//   	create and empty PrintWriter site.xml
			//		create deprecations dir
			//		create and empty PrintWriter deprecated properties file
			//		if any of this fails - exit (without adding the repo)
			if (files.size() == 0) {
				if (! initializeNewRepo(newRepopath)) {
					//repository is invalid
					return null;
				}
			}
			// The repo contains a site.xml file, but if it doesn't contain the deprecations folder, the user is asked if he wants to upgrade
			else if (!files.contains("deprecations")) {
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Add package repository", null,"The package repository "+newReponame+" at "+newRepopath+" has not been updated to IDM 4.5 format yet. "+nl+"Do you want to upgrade and add a default deprecated.properties file now?", MessageDialog.QUESTION, new String[] {"Yes", "No"}, 0);
				// Index 0 is the Yes button, so Yes adds the deprecations folder and file, and No
				// leaves the folder unchanged.
				if (dialog.open()==0) {
					addDeprecationsToRepo(newRepopath);
				}
			}

			// 5. Write back the new repo to the preferences node
			//   Append {"newRepoName":["file:///path/to/repo/", true]} to the repo list JSON
			// remember the parent folder for the next browse dialog
			File path = new File(newRepopath);
			// Stores the parent of the chosen folder, so the next browse starts beside this repo
			// rather than inside it.
			String addRepoBrowserPath = path.getAbsoluteFile().getParent();
			prefs.put("AddRepoBrowserLastUsedPath", addRepoBrowserPath);
			
			//ask user if he/she wants to activate this new repo in Designer
			MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Add package repository", null, "Do you want to activate the new package repository "+newReponame+" at "+newRepopath+" in Designer?"+nl+"(This can be changed any time in Preferences - NetIQ - Package Manager - Online Updates)", MessageDialog.QUESTION, new String[] {"Yes", "No"}, 0);
			Boolean activate = (dialog.open()==0);
			Tracer.trace(2, "Activate new repo in Designer: " + activate.toString());

			Preferences designerPrefs = InstanceScope.INSTANCE.getNode("com.novell.idm");
	        // Falls back to IDMPkgRepoDataProvider.getDefaultRepos() when the key is unset, so the
	        // first added repo is appended to the default list.
	        String reposJson = designerPrefs.get("Content Updates URL JSON", IDMPkgRepoDataProvider.getDefaultRepos());
	        String newRepoUrl = "file:///"+newRepopath.replace("\\", "/")+"/";
	        // Escape name and URL for JSON and for use as regex replacement
	        String jsonReponame = Matcher.quoteReplacement(newReponame.replace("\\", "\\\\").replace("\"", "\\\""));
	        String jsonRepoUrl = Matcher.quoteReplacement(newRepoUrl.replace("\"", "\\\""));
	        //   Add new repo to JSON and save it again to preferences
	        reposJson=reposJson.trim().replaceFirst("\\}$", ",\""+jsonReponame+"\":[\""+jsonRepoUrl+"\","+activate.toString()+"]\\}").replace("{,","{");
	        designerPrefs.put("Content Updates URL JSON",reposJson);
			try {
				// flush writes the node to its backing store now; a failure is only printed, and
				// the repo is still returned.
				designerPrefs.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			return new IDMPackageRepo(newReponame, newRepoUrl);
		}
	}
	
	/**
	 * Creates features and plugins, writes site.xml as a minimal site holding only a description,
	 * then adds the deprecations folder and file. Returns false if any step throws an IOException
	 * or the deprecations step fails.
	 */
	public static boolean initializeNewRepo(String newRepopath) {
		Tracer.trace("Calling RepoTools.initializeNewRepo(" + newRepopath + ")");
		// create features directory
		try {
			// createDirectories also creates missing parents and does not fail for folders that
			// already exist.
			Files.createDirectories((new File(newRepopath+"/features")).toPath());
			// create plugins directory
			Files.createDirectories((new File(newRepopath+"/plugins")).toPath());
			// create site.xml
			PrintWriter siteXml = new PrintWriter(newRepopath+"/site.xml");
			// The PrintWriter opened above truncates an existing site.xml, which resets any
			// feature list. The declaration and the site element share one line, the layout
			// writeSiteXmlToRepo keeps.
			siteXml.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><site>\n" + 
					       "        <description url=\"http://test\">\n"+
					       "               This site contains the packages for Novell Identity Manager\n"+
					       "        </description>\n"+
					       "</site>");
			siteXml.flush();
			siteXml.close();
			
			if (addDeprecationsToRepo(newRepopath)) {
				return true;
			}
			else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}				
	}
	
	public static boolean initializeNewRepo(IDMPackageRepo repo) {
		//Test if repo is new and if so, initialize it.
		File siteXML = getFileFromRepo(repo, "site.xml");
		if (siteXML != null && ! siteXML.exists()) {
			String repoUrl = repo.getUrl();
			if (repoUrl.startsWith("file://")) {
				// Get file from local directory
				repoUrl = repoUrl.replaceAll("(?i)^file://", "");
				File repoDir = new File(repoUrl);
				if (repoDir.exists()) {
					initializeNewRepo(repoDir.getPath());
					return true;
				}
				else {
					Tracer.trace(3, "Repo " + repoDir.getPath() + " not found");
				}
			}
		}
		return false;
	}

	/**
	 * Creates the deprecations folder and writes a deprecated.properties made only of comment
	 * lines that explain the entry format, overwriting any existing file. Returns false on an
	 * IOException, including a file that cannot be opened.
	 */
	public static boolean addDeprecationsToRepo(String newRepopath) {
		try {
			// create deprecation directory
			Files.createDirectories((new File(newRepopath+"/"+"deprecations")).toPath());
			// create deprecated.properties file
			PrintWriter deprecatedProperties = new PrintWriter(newRepopath+"/deprecations/deprecated.properties");
			deprecatedProperties.write("#This file contains all the packages which are deprecated in designer.\n"+
					"#Usage\n"+
					"#-------\n"+
					"#<Package short name>=<Package version 1>/<Text to be shown in the tooltip>,<Package version 2>/<Text to be shown in the tooltip>,......\n"+
					"#where Package version can be a single package version, or a range of package versions. Each entry in the above template are comma\n"+
					"#separated.\n"+
					"#\n"+
					"#Package version range can be defined in one of the following ways\n"+
					"#\n"+
					"# 1) *-version# : This denotes that all packages that have versions less than or equal to 'version#' will be deprecated.\n"+
					"# 2) version#-* : This denotes that all packages that have versions greater than or equal to 'version#' will be deprecated.\n"+
					"# 3) *          : An asterix denotes that the whole package is deprecated. Here, all the available versions for the corresponding package will be marked as deprecated.\n"+
					"#\n"+
					"# Example:\n"+
					"#\n"+
					"# NOVLPKG1=0.0.2,0.0.2.20140507110740/Package tooltip.\n"+
					"# NOVLPKG2=*-1.0.2.20140507110740\n"+
					"# NOVLPKG3=*\n"+
					"#\n"+
					"#---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------\n");
			deprecatedProperties.flush();
			deprecatedProperties.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the feature and plugin JARs of pkg from a non-INSTALLED repo and drops repo from pkg
	 * before the deletes. The flow matches deletePkgVersionJarsFromDesigner, except that the
	 * feature path keeps its .jar name.
	 */
	private static Boolean deletePkgVersionJarsFromRepo(IDMPackageVersion pkg, IDMPackageRepo repo)
	{
		Tracer.trace("Calling RepoTools.deletePkgVersionJarsFromRepo(" + pkg.toString() + "," + repo.toString() + ")");

		String featureJarFileName = pkg.getFeatureUrl();
		String pluginJarFileName = pkg.getPluginUrl();
		File destFeatureJar = getFileFromRepo(repo, featureJarFileName);
		File destPluginJar = getFileFromRepo(repo, pluginJarFileName);
		if (destFeatureJar != null && destPluginJar != null) {
			Tracer.trace(2, "Destination Feature/Plugin JARs exist");
			pkg.removeRepo(repo);
			try {
				JarTools.delete(destFeatureJar);
				JarTools.delete(destPluginJar);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			Tracer.trace(2, "Destination Feature/Plugin JARs do not exist");
		}
		return false;
	}
}
