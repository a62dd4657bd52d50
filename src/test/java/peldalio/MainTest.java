/*
 * Tests UnzipUtility directly, then runs peldalio.Main in a separate JVM whose working directory
 * is a temporary folder. creerZip builds the archives and lancer starts Main. Each update test
 * first writes peldalio.txt naming the zip. Success runs must end with the archive's top-level
 * folder stripped, peldalio.jar not copied, and the zip and peldalio.txt removed. Failing runs
 * must still be alive after 5 seconds and leave both files in place.
 */
package peldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards.
	 */
	@TempDir
	Path dossier;

	// noms : un nom finissant par "/" est un dossier, sinon il est suivi de son contenu
	static void creerZip(Path zip, String... noms) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (int i = 0; i < noms.length; i++) {
				out.putNextEntry(new ZipEntry(noms[i]));
				if (!noms[i].endsWith("/"))
					out.write(noms[++i].getBytes());
				out.closeEntry();
			}
		}
	}

	@Test
	void unzipExtraitChaqueEntreeEtCompteLesFichiers() throws Exception {
		Path zip = dossier.resolve("Demo-1.0.zip");
		creerZip(zip, "Demo-1.0/", "Demo-1.0/lisezmoi.txt", "bonjour", "Demo-1.0/lib/", "Demo-1.0/lib/donnees.txt", "1 2 3");

		new UnzipUtility().unzip(zip.toString(), dossier.resolve("zip").toString());

		assertEquals("bonjour", Files.readString(dossier.resolve("zip/Demo-1.0/lisezmoi.txt")));
		assertEquals("1 2 3", Files.readString(dossier.resolve("zip/Demo-1.0/lib/donnees.txt")));
		// The expected 4 counts the two folder entries as well as the two files.
		assertEquals(4, Main.iNbFichiers);
		assertEquals(4, Main.jProgressBar.getValue());
	}

	static Process lancer(Path dossierAppli) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "peldalio.Main");
		pb.directory(dossierAppli.toFile()).inheritIO();
		// "stubs" is resolved against the test's own working directory, not dossierAppli, and
		// placed first so that its programs are found before the system ones.
		pb.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return pb.start();
	}

	@Test
	void miseAJourCopieLanceLeProgrammeEtNettoie() throws Exception {
		creerZip(dossier.resolve("Demo-1.0.zip"), "Demo-1.0/", "Demo-1.0/lisezmoi.txt", "version 1.0",
				"Demo-1.0/lib/", "Demo-1.0/lib/donnees.txt", "1 2 3", "Demo-1.0/peldalio.jar", "ne pas copier");
		Files.writeString(dossier.resolve("peldalio.txt"), "Demo-1.0.zip\n");

		Process programme = lancer(dossier);
		boolean fini = programme.waitFor(60, TimeUnit.SECONDS);
		// Killing the process after the timed wait stops a hung run from outliving the test, while
		// fini still records whether it ended by itself.
		programme.destroyForcibly();
		assertTrue(fini, "peldalio ne s'est pas termine");

		assertEquals("version 1.0", Files.readString(dossier.resolve("lisezmoi.txt")));
		assertEquals("1 2 3", Files.readString(dossier.resolve("lib/donnees.txt")));
		assertFalse(Files.exists(dossier.resolve("peldalio.jar")));
		assertFalse(Files.exists(dossier.resolve("peldalio.txt")));
		assertFalse(Files.exists(dossier.resolve("Demo-1.0.zip")));
		// Polls up to 50 × 100 ms, 5 seconds, for the log instead of checking only once.
		for (int i = 0; i < 50 && !Files.exists(dossier.resolve("Demo.exe.log")); i++)
			Thread.sleep(100);
		assertTrue(Files.exists(dossier.resolve("Demo.exe.log")), "Demo.exe n'a pas ete lance");

		// une deuxieme mise a jour dans le meme dossier
		creerZip(dossier.resolve("Demo-1.1.zip"), "Demo-1.1/", "Demo-1.1/lisezmoi.txt", "version 1.1");
		Files.writeString(dossier.resolve("peldalio.txt"), "Demo-1.1.zip\n");
		// A second run in the same folder must overwrite lisezmoi.txt from version 1.0 with
		// version 1.1.
		assertTrue(lancer(dossier).waitFor(60, TimeUnit.SECONDS), "peldalio ne s'est pas termine");
		assertEquals("version 1.1", Files.readString(dossier.resolve("lisezmoi.txt")));
		assertFalse(Files.exists(dossier.resolve("Demo-1.1.zip")));
	}

	@Test
	void echecGardeLaMiseAJourEtAttendLUtilisateur() throws Exception {
		// une archive abimee, une copie empechee par un dossier non vide, un dossier de tete mal nomme
		Path abime = Files.createDirectory(dossier.resolve("abime"));
		creerZip(abime.resolve("Demo-1.0.zip"), "Demo-1.0/", "Demo-1.0/lisezmoi.txt", "version 1.0", "Demo-1.0/abime.txt", "contenu");
		byte[] octets = Files.readAllBytes(abime.resolve("Demo-1.0.zip"));
		// The first occurrence of the name is in the entry's local header, and the four bytes
		// after it are overwritten to damage that entry.
		int donnees = new String(octets, StandardCharsets.ISO_8859_1).indexOf("abime.txt") + "abime.txt".length();
		Arrays.fill(octets, donnees, donnees + 4, (byte) 0xFF);
		Files.write(abime.resolve("Demo-1.0.zip"), octets);
		// lisezmoi.txt is made a directory, and the file placed inside keeps it non-empty so it
		// cannot be replaced.
		Path bloque = Files.createDirectories(dossier.resolve("bloque/lisezmoi.txt")).getParent();
		Files.writeString(bloque.resolve("lisezmoi.txt/garder"), "");
		creerZip(bloque.resolve("Demo-1.0.zip"), "Demo-1.0/", "Demo-1.0/lisezmoi.txt", "version 1.0");
		Path autre = Files.createDirectory(dossier.resolve("autre"));
		// The top-level folder "Demo/" does not match the "Demo-1.0" in the zip name.
		creerZip(autre.resolve("Demo-1.0.zip"), "Demo/", "Demo/lisezmoi.txt", "version 1.0");
		for (Path d : new Path[] { abime, bloque, autre }) {
			Files.writeString(d.resolve("peldalio.txt"), "Demo-1.0.zip\n");
			Process programme = lancer(d);
			boolean fini = programme.waitFor(5, TimeUnit.SECONDS);
			// Waiting after the kill makes sure the process is gone before the next folder runs.
			programme.destroyForcibly().waitFor();
			assertFalse(fini, "l'erreur n'a pas ete montree dans " + d.getFileName());
			assertTrue(Files.exists(d.resolve("peldalio.txt")));
			assertTrue(Files.exists(d.resolve("Demo-1.0.zip")));
		}
	}
}
