/*
 * Implements SHOW JAVA, which needs no database. It writes selected JVM and OS system properties,
 * used and maximum heap in megabytes, the sqlcl.home property, any configured proxy, and the
 * classpath entries that can be opened as jars. Line-wrapped output and the dash rules both read
 * the "linesize" context property, which must hold an Integer.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

@Restricted(level = Restricted.Level.R4)
public class ShowJava  implements IShowCommand {

    @Override
    public String[] getShowAliases() {
        return new String[] { "java" };
    }

    /**
     * Wraps the text to the current linesize before writing it. The property is cast, so it must
     * be an Integer.
     */
    private void print(ScriptRunnerContext ctx,String val) {
        ctx.write(ScriptUtils.wordwrapNotXml(1, (Integer)ctx.getProperty("linesize"), new StringBuffer(val)).toString());
    }
    
    
    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Eleven dashes, matching the length of "Java Detail".
        String pad = new String(new char[11]).replace('\0', '-');
        ctx.write("Java Detail\n" + pad + "\n");

        print(ctx,"java.home= " + System.getProperty("java.home") + "\n");
        print(ctx,"java.vendor= " + System.getProperty("java.vendor") + "\n");
        print(ctx,"java.vendor.url= " + System.getProperty("java.vendor.url") + "\n");
        print(ctx,"java.version= " + System.getProperty("java.version") + "\n");
        int ls = ((Integer)ctx.getProperty("linesize")).intValue();
        // From here on, every separator rule is as wide as the linesize.
        pad = new String(new char[ls]).replace('\0', '-');
        ctx.write(pad + "\n");
        print(ctx,"os.arch= " + System.getProperty("os.arch") + "\n");
        print(ctx,"os.name= " + System.getProperty("os.name") + "\n");
        print(ctx,"os.version= " + System.getProperty("os.version") + "\n");
        print(ctx,"java.library.path= " + System.getProperty("java.library.path") + "\n");		
        print(ctx,"path.separator= " + System.getProperty("path.separator") + "\n");		
        print(ctx,"file.separator= " + System.getProperty("file.separator") + "\n");		
        print(ctx,"line.separator= " + System.getProperty("line.separator") + "\n");		
        print(ctx,"user.dir= " + System.getProperty("user.dir") + "\n");		
        print(ctx,"user.home= " + System.getProperty("user.home") + "\n");		
        print(ctx,"user.name= " + System.getProperty("user.name") + "\n");	
        print(ctx,"user.language= " + System.getProperty("user.language") + "\n");		
        print(ctx,"user.region= " + System.getProperty("user.region") + "\n");		
        print(ctx,"file.encoding= " + System.getProperty("file.encoding") + "\n");

        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // The heap in use, in MB. For example, 256 MB total with 56 MB free gives 200.0.
        double usedMemory = (totalMemory - freeMemory) / (1024.0 * 1024.0);

        long maxMemory = Runtime.getRuntime().maxMemory();
        // Convert the bytes in megabytes
        double memory = (double)maxMemory / (1024.0 * 1024.0);
        // Create a decimal formatter
        NumberFormat f = new DecimalFormat("###,##0.0");
        // Print out the result
        print(ctx,"Used memory: " + f.format(usedMemory) + "MB\n");
        // With the "###,##0.0" pattern, 1024 MB prints as "1,024.0".
        print(ctx,"Max available memory: " + f.format(memory) + "MB\n");
        
        
        ctx.write(pad + "\n");  
       String sqlhome = System.getProperty("sqlcl.home");
        print(ctx,"SQL_HOME=" + sqlhome + "\n");
        // The proxy block appears only when the host property is set and not the empty string.
        if (ctx.getProperty("script.runner.hhtp.proxy.host")!=null && ! ctx.getProperty("script.runner.hhtp.proxy.host").equals("")) {
            ctx.write(pad+"\n"); 
            print(ctx,"proxy host="+ctx.getProperty("script.runner.hhtp.proxy.host") + "\n");
            print(ctx,"proxy port="+ctx.getProperty("script.runner.hhtp.proxy.port") + "\n");   
            ctx.write(pad+"\n"); 
        } 
        
        StringBuilder sb   = new StringBuilder();
        
        sb.append("Classpath\n");
        String cp = System.getProperty("java.class.path");
        // Splits on the platform's path separator (":" or ";").
        String[] arr = cp.split(File.pathSeparator);
        for(String s : arr) {
            try {  
            // Entries whose path contains the running Java version are skipped. When sqlcl.home is
            // unset, every entry is skipped and only the heading is printed.
            if (s.contains(System.getProperty("java.version")) || sqlhome == null) {
                continue;
            }
            // Each remaining entry is opened as a jar. An IOException, for a directory or a
            // missing file, silently drops that entry.
            FileInputStream fis = new FileInputStream(s);
            JarInputStream jis = new JarInputStream(fis);
            Manifest manifest = jis.getManifest();
            if (manifest!=null) {
                
                Iterator<Map.Entry<String, Attributes>> it = manifest.getEntries().entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<String, Attributes> item = it.next();
                    String sa = item.getKey();
                    if (sa != null && sa.endsWith("\\.jar")) {
                        sb.append(item.getKey());
                        }
                    }
                // The entry path is listed whenever the jar has a manifest, whether or not any
                // section name matched.
                sb.append(s+"\n");  
                }
            } catch (IOException e) {
            } catch (NullPointerException e) {
                if (e instanceof NullPointerException){
                    ctx.write(e.getMessage()+"NPE");
                }         
            } 
        }

        // The whole classpath list goes through print, so long paths are wrapped too.
        print(ctx,sb.toString() + "\n");
        ctx.write(pad+"\n");
        // Written raw, without wrapping. Prints "null" when the property is unset.
        ctx.write(System.getProperty("sqlcl.home") + "\n");
        return true;
            
        
    }

    @Override
    public boolean needsDatabase() {
        return false;
    }

    @Override
    public boolean inShowAll() {
        return false;
    }

}
