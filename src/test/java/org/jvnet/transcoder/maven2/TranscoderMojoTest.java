package org.jvnet.transcoder.maven2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.apache.maven.model.Dependency;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranscoderMojoTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void failedWriteForOneLocaleLeavesTheOthersWritten() throws Exception
    {
        File classes = folder.newFolder("classes");
        Files.write(new File(classes, "Messages.properties").toPath(), "a=1\n".getBytes("ISO-8859-1"));
        Files.write(new File(classes, "Messages_fr.properties").toPath(), "b=2\n".getBytes("ISO-8859-1"));

        TranscoderMojo mojo = new TranscoderMojo();
        mojo.target = folder.newFolder("target");
        // a directory where the base locale's file would go makes its write fail
        assertTrue(new File(mojo.target, "org.example/lib/Messages.properties").mkdirs());

        Dependency dep = new Dependency();
        dep.setGroupId("org.example");
        dep.setArtifactId("lib");
        mojo.processDependencyResources(dep, classes.toURI().toURL(), "Messages", new Locale[] {null, Locale.FRENCH});

        File fr = new File(mojo.target, "org.example/lib/Messages_fr.properties");
        // The French file gets base key a with a placeholder, not b=2 from Messages_fr.properties,
        // so the written keys follow the base bundle.
        assertEquals(Arrays.asList(new String[] {"#", "a=@@TODO.a@@"}), Files.readAllLines(fr.toPath()));
    }

    @Test
    public void dottedResourceNameIsReadFromAndWrittenToItsPackageFolder() throws Exception
    {
        File classes = folder.newFolder("classes");
        assertTrue(new File(classes, "org/example/custom").mkdirs());
        Files.write(new File(classes, "org/example/custom/Messages.properties").toPath(), "a=1\n".getBytes("ISO-8859-1"));

        TranscoderMojo mojo = new TranscoderMojo();
        mojo.target = folder.newFolder("target");

        Dependency dep = new Dependency();
        dep.setGroupId("org.example");
        dep.setArtifactId("lib");
        // Dots in the name become folders both when reading under classes and when writing under
        // target, as the expected path shows.
        mojo.processDependencyResources(dep, classes.toURI().toURL(), "org.example.custom.Messages", new Locale[] {null, Locale.FRENCH});

        File fr = new File(mojo.target, "org.example/lib/org/example/custom/Messages_fr.properties");
        assertEquals(Arrays.asList(new String[] {"#", "a=@@TODO.a@@"}), Files.readAllLines(fr.toPath()));
    }
}
