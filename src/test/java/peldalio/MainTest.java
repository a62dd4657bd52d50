package peldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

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
		assertEquals(4, Main.iNbFichiers);
		assertEquals(4, Main.jProgressBar.getValue());
	}

	@Test
	void miseAJourCopieLanceLeProgrammeEtNettoie() throws Exception {
		creerZip(dossier.resolve("Demo-1.0.zip"), "Demo-1.0/", "Demo-1.0/lisezmoi.txt", "version 1.0",
				"Demo-1.0/lib/", "Demo-1.0/lib/donnees.txt", "1 2 3", "Demo-1.0/peldalio.jar", "ne pas copier");
		Files.writeString(dossier.resolve("peldalio.txt"), "Demo-1.0.zip\n");

		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "peldalio.Main");
		pb.directory(dossier.toFile()).inheritIO();
		pb.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process programme = pb.start();
		boolean fini = programme.waitFor(60, TimeUnit.SECONDS);
		programme.destroyForcibly();
		assertTrue(fini, "peldalio ne s'est pas termine");

		assertEquals("version 1.0", Files.readString(dossier.resolve("lisezmoi.txt")));
		assertEquals("1 2 3", Files.readString(dossier.resolve("lib/donnees.txt")));
		assertFalse(Files.exists(dossier.resolve("peldalio.jar")));
		assertFalse(Files.exists(dossier.resolve("peldalio.txt")));
		assertFalse(Files.exists(dossier.resolve("Demo-1.0.zip")));
		for (int i = 0; i < 50 && !Files.exists(dossier.resolve("Demo.exe.log")); i++)
			Thread.sleep(100);
		assertTrue(Files.exists(dossier.resolve("Demo.exe.log")), "Demo.exe n'a pas ete lance");
	}
}
