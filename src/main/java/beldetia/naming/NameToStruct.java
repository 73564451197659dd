/*
 * Reads a text file one line at a time, imports each line as a name, and writes the structure in
 * the format given on the command line. Each input line gives one tab-separated, CRLF-ended output
 * line.
 */
package beldetia.naming;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class NameToStruct {

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println(
    "java beldetia.naming.NameToStruct -smiles input.txt output.txt"
            );
            System.exit(1);
        }

        String format = args[0];
        // A leading dash is dropped, so "-smiles" and "smiles" both select the smiles format.
        if (format.startsWith("-")) {
            format = format.substring(1);
        }

        String inputName  = args[1];
        String outputName = args[2];


        BufferedReader br = new BufferedReader(new FileReader(inputName));
        BufferedWriter bw = new BufferedWriter(new FileWriter(outputName));

        String name;
        while ((name = br.readLine()) != null) {
            try {
                Molecule mol = MolImporter.importMol(name, "name");
                String result = mol.toFormat(format);
                bw.append(name + "\t" + result + "\r\n");
            } catch (Exception e) {
                bw.append(name + "\t" + e + "\r\n");
            }
        }

        br.close();
        bw.close();
    }
}
