/*
 * Appends log lines to files under one base directory and reads playlist data from it. Paths are
 * built as path + fileName by plain concatenation, so path must end with a separator. getInstance
 * keeps the first path it is given and ignores later ones. The constructor makes sure log.txt
 * exists before anything is appended, and the WriteLog overloads write only while LOGGING is true.
 */
package fenronor.vrpult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class FileWorkHelper {
    private static FileWorkHelper instance;
    String path;
    boolean LOGGING = true;

    FileWorkHelper(String path) {
        this.path = path;
        CheckFileExisting("log.txt");
    }

    static FileWorkHelper getInstance(String path) {
        if (instance == null) {
            instance = new FileWorkHelper(path);
        }
        return instance;
    }

    /**
     * Creates an empty file when none exists, and returns false only when creation throws, a
     * result the constructor ignores.
     */
    private boolean CheckFileExisting(String fileName){
        try {
            File file = new File(path+fileName);
            if (!file.exists())
                file.createNewFile();
            return true;
        } catch (IOException ioe) {
            ioe.fillInStackTrace();
            return false;
        }
    }

    private void ReadFile(String fileName){
        try {
            File file = new File(path+fileName);
            Scanner myReader = new Scanner(file);
            while (myReader.hasNextLine()) {
                String data = myReader.nextLine();
                System.out.println(data);
            }
            myReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void AppendToFile(String fileName, String whatToWrite) {
        try {
            File file = new File(path + fileName);
            // Append mode keeps earlier log lines. Any exception here, including a missing
            // directory, is caught so it does not reach the caller.
            FileWriter myWriter = new FileWriter(file, true);
            myWriter.write(whatToWrite);
            myWriter.close();
        }catch (Exception e) {
            e.fillInStackTrace();//do noting
        }
    }

    /**
     * Overwrites the file rather than appending to it.
     */
    private void WriteToFile(String fileName, String whatToWrite){
        try {
            FileWriter myWriter = new FileWriter(path+fileName);
            myWriter.write(whatToWrite);
            myWriter.close();
            System.out.println("Successfully wrote to the file.");
        } catch (IOException e) {
            System.out.println("An error occurred.");
            e.printStackTrace();
        }
    }

    void WriteLog(String whatToWrite, boolean newline) {
        if (LOGGING) {
            if (newline)
                AppendToFile("log.txt", whatToWrite+"\n");
            else
                AppendToFile("log.txt", whatToWrite);
        }
    }

    /**
     * The class's simple name is prefixed only when newline is true; otherwise the text is
     * appended as it is.
     */
    void WriteLog(Class clas, String whatToWrite, boolean newline) {
        if (LOGGING) {
            if (newline)
                AppendToFile("log.txt", clas.getSimpleName() + " -> " + (whatToWrite+"\n"));
            else
                AppendToFile("log.txt", whatToWrite);
        }
    }

    void WriteLog(String whatToWrite) {
        if (LOGGING)
            AppendToFile("log.txt", whatToWrite+"\n");
    }

    void WriteLog(Class clas, String whatToWrite) {
        if (LOGGING)
            AppendToFile("log.txt", clas.getSimpleName() + " -> " + (whatToWrite+"\n"));
    }

    /**
     * Takes a full path that is not joined with path. Lines are concatenated with no separator, so
     * "a\nb" becomes "ab", and a missing file returns "".
     */
    String readFile( String file ) throws IOException {
        if (new File(file).exists()) {
            BufferedReader reader = new BufferedReader(new FileReader (file));
            String         line;
            StringBuilder  stringBuilder = new StringBuilder();
            try {
                while( ( line = reader.readLine() ) != null ) {
                    stringBuilder.append( line );
                }
                return stringBuilder.toString();
            } finally {
                reader.close();
            }
        }else
            return "";
    }

    public ArrayList<String> getFileNamesFromPlaylistFolder(String playlistPath) {
        File f = new File(path + playlistPath);
        ArrayList<String> names = new ArrayList<>();
        try {
            // listFiles returns null when the path is not a readable directory, so the loop throws
            // and the catch returns null rather than an empty list. Only plain files are named,
            // with no recursion.
            File[] files = f.listFiles();
            for(File file : files)
            {
                if(!file.isDirectory())
                {
                    names.add(file.getName());
                }
            }
            return  names;
        }catch (Exception e){
            return null;
        }
    }

    public ArrayList<String> getFileNamesFromPlaylistFile(String playlistPath) {
        ArrayList<String> names = new ArrayList<>();
        try {
            // Reads playlist.txt under path and splits it on "/", so "a.mp4/b.mp4" gives two
            // names. An empty or missing file yields one empty string, because "".split("/")
            // returns a single element.
            String playlistText = readFile(path+"playlist.txt");
            String[] items = playlistText.split("/");
            for (int i = 0; i < items.length; i++){
                names.add(items[i]);
            }
            return  names;
        }catch (IOException e){
            e.printStackTrace();
        }
        return  names;
    }

}
