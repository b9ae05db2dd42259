package org.jvnet.transcoder.maven2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.jvnet.transcoder.maven2.util.PropertyUtils;

/**
 *
 * @goal transcode
 *
 * @phase process-sources
 *
 * @requiresDependencyResolution compile
 *
 */
public class TranscoderMojo extends AbstractMojo
{
    /**
     * The local repository.
     *
     * @parameter  expression="${localRepository}"
     * @required
     */
    protected ArtifactRepository localRepository;

    /**
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    protected MavenProject project;

    /**
     *
     * @parameter  expression="${component.org.apache.maven.artifact.resolver.ArtifactResolver}"
     * @readonly
     * @required
     */
    protected ArtifactResolver artifactResolver;

    /**
     * @parameter  expression="${component.org.apache.maven.artifact.factory.ArtifactFactory}"
     * @readonly
     * @required
     */
    protected ArtifactFactory artifactFactory;

    /**
     * The locales to extract: eg: en_US, fr or fr_Camargue.
     *
     * @parameter expression=""
     * @readonly
     */
    protected String [] locales = new String[0];

    /**
     * The names of the resources to extract from dependency jars: eg: Messages or org.example.custom.Messages.
     *
     * @parameter expression=""
     * @required
     * @readonly
     */
    protected String [] resources = new String[0];

    /**
     * The target directory for where the resulting properties will be written.
     *
     * @parameter expression="${project.build.directory}/transcoded-resources"
     * @required
     */
    protected File target;

    /**
     * A regular expression used to determine if a properties value should be treated as if it
     * is missing.
     *
     * @parameter expression=""
     */
    protected String missingResourceRegex;

    /**
     * Compiled from missingResourceRegex on the first isMissingProperty call and reused for all
     * later checks.
     */
    private Pattern missingPropertyPattern;

    /**
     *
     * @todo question - anybody know how to get these values back out of the project dependencies
     *                  instead of manually using command line parameters?
     *
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // todo need to be able to add either runtime dependencies or just the compile dependencies

        List deps = project.getRuntimeDependencies();

        // A null or empty locale string becomes a null Locale, which selects the base resource
        // file with no locale suffix.
        Locale[] locales_ = parseLocales(this.locales);
        for (Iterator i = deps.iterator(); i.hasNext();)
        {
            Dependency dep = (Dependency) i.next();

            // todo this could fail if this is a pom instead of a jar
            Artifact artifact = artifactFactory.createArtifact( dep.getGroupId(), dep.getArtifactId(),
                    dep.getVersion(), dep.getScope(), dep.getType());

            // Any failure for this dependency (resolving, file URL or processing) skips it with a
            // warning; the remaining dependencies are still processed.
            try
            {
                artifactResolver.resolve( artifact, project.getRemoteArtifactRepositories(), localRepository);
                URL url = artifact.getFile().toURL();
                for (int r = 0; r < resources.length; r++)
                {
                    String resource = resources[r];

                    processDependencyResources(dep, url, resource, locales_);
                }
            }
            catch (Exception e)
            {
                getLog().warn("Could not process dependency [" + dep + "].", e);
            }
        }
    }

    public void processDependencyResources(Dependency dep, URL url, String resource, Locale[] locales)
    {
        Map[] resourceLocalizations = new Map[locales.length];

        // The sorted union of keys across all requested locales, so each locale is checked against
        // keys that any other locale defines.
        Set propertyKeys = new TreeSet();

        for (int l = 0; l < locales.length; l++)
        {
            Locale locale = locales[l];

            // An absent resource yields an empty map, so every key from the other locales counts
            // as missing for this locale.
            Map properties = loadResourceProperties(url, resource, locale);

            resourceLocalizations[l] = properties;

            for (Iterator i = properties.keySet().iterator(); i.hasNext();)
            {
                String key = (String) i.next();
                propertyKeys.add( key );
            }
        }

        // todo test styles - if any locale has a [test=xx,test=yy] style parameter, add it to result
        // todo support for a short-properties format which removes the locale strings?


        // verify which of the locales are missing these properties
        Map[] missingProperties = new Map[locales.length];
        for (int l = 0; l < locales.length; l++)
        {
            Locale locale = locales[l];
            Map properties = resourceLocalizations[l];

            missingProperties[l] = new TreeMap();

            for (Iterator k=propertyKeys.iterator(); k.hasNext();)
            {
                String propertyKey = (String) k.next();
                String propertyValue = (String) properties.get( propertyKey );

                // A null value means the key is absent in this locale.
                if (isMissingProperty( propertyKey, propertyValue ))
                {
                    missingProperties[l].put(propertyKey, getDefaultValue(propertyKey, propertyValue));
                }
            }

            // A file is written only for locales with at least one missing property.
            if (!missingProperties[l].isEmpty())
            {
                try
                {
                    // The groupId is used as one directory name, e.g. org.example / lib /
                    // Messages_fr.properties under target.
                    File targetFile = new File(target, dep.getGroupId() + File.separator + dep.getArtifactId() + File.separator + getResourceName(resource, locale));
                    targetFile.getParentFile().mkdirs();

                    FileOutputStream fos = new FileOutputStream(targetFile);
                    PropertyUtils.store(missingProperties[l], fos, "");
                    fos.close();
                }
                catch (IOException e)
                {
                    // A write failure for one locale is only printed; the other locales are still
                    // processed.
                    e.printStackTrace();
                }
            }
        }
    }

    protected boolean isMissingProperty(String propertyKey, String propertyValue)
    {
        if (missingPropertyPattern == null && missingResourceRegex != null) {
            missingPropertyPattern = Pattern.compile( missingResourceRegex );
        }

        // matches() requires the whole value to match the regex, not just part of it.
        return propertyValue == null ||
               missingPropertyPattern != null && missingPropertyPattern.matcher(propertyValue).matches();
    }

    public Map loadResourceProperties(URL url, String propertiesRoot, Locale locale)
    {
        // a class loader over this dependency's URL only (its parent loader is still consulted first)
        URLClassLoader cl = new URLClassLoader( new URL[] { url } );

        String resourceName = getResourceName(propertiesRoot, locale);
        URL resourceUrl = cl.getResource(resourceName);
        // A resource that is not found is not an error; it is treated as having no properties.
        if (resourceUrl == null)
        {
            try
            {
                cl.close();
            }
            catch (IOException e)
            {
                // nothing to do
            }
            return Collections.EMPTY_MAP;
        }

        InputStream in = cl.getResourceAsStream(resourceName);
        try
        {
            return PropertyUtils.load(in);
        }
        catch (IOException e)
        {
            getLog().warn("Could not load properties from [" + resourceUrl + "].", e);

            return Collections.EMPTY_MAP;
        }
        finally
        {
            try
            {
                in.close();
                cl.close();
            }
            catch (IOException e)
            {
                // nothing to do
            }
        }
    }

    protected String getDefaultValue(String propertyKey, String propertyValue)
    {
        return propertyValue == null ? "@@TODO." + propertyKey + "@@" : propertyValue;
    }

    protected String getResourceName(String resourceRoot, Locale locale)
    {
        // A null locale gives the base name, e.g. "Messages.properties". Dots in the resource name
        // become path separators, e.g. "org/example/custom/Messages_fr.properties".
        return resourceRoot.replace('.', '/') + (locale == null || "".equals(locale) ? "" : "_" + locale.toString()) + ".properties";
    }

    private Locale[] parseLocales(String[] locales)
    {
        Locale[] locales_ = new Locale[locales.length];
        for (int i = 0; i < locales.length; i++)
        {
            locales_[i] = parseLocale(locales[i]);
        }
        return locales_;
    }

    private Locale parseLocale(String locale)
    {
        Locale l = null;
        if (locale != null && !"".equals(locale))
        {
            // StringTokenizer drops empty tokens, so "fr__X" yields country "X" rather than
            // variant "X".
            StringTokenizer stok = new StringTokenizer(locale, "_");
            String language = "";
            String country = "";
            String variant = "";
            String delims = "";
            if (stok.hasMoreTokens()) {language = stok.nextToken();}
            if (stok.hasMoreTokens()) {country = stok.nextToken();}
            // any remaining tokens form the variant
            while (stok.hasMoreTokens())
            {
                // Tokens after the country are rejoined with "_", e.g. "en_US_A_B" gives variant
                // "A_B".
                variant = variant + delims + stok.nextToken();
                delims = "_";
            }
            // The Locale constructor lowercases the language and uppercases the country, and that
            // form is used in the file names.
            l = new Locale(language, country, variant);
        }

        return l;
    }
}
