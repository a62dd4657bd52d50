package peldalio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
}
