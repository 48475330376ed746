/*
 * Chooses a product-specific directory name by matching the device's model, name, board and device
 * strings against an ordered list of entries. The first entry whose four fields all match wins,
 * with null fields acting as wildcards. The last entry is all null and so matches any device,
 * returning "generic". findDir(SystemProperties) reads the four ro.product values and delegates to
 * the four-string overload.
 */
package dk.obbenia.icesound.parameters;

import dk.obbenia.icesound.util.SystemProperties;

import java.util.ArrayList;

public class ProductDirectories
{
    private class ProductDir
    {
        private String model;
        private String name;
        private String board;
        private String device;
        private String directory;

        public ProductDir(String model, String name, String board, String device, String directory)
        {
            this.model     = model;
            this.name      = name;
            this.board     = board;
            this.device    = device;
            this.directory = directory;
        }
        // A null field matches any value
        public boolean isModel(String model)   { return this.model  == null  ||  this.model.equals(model);   }
        public boolean isName(String name)     { return this.name   == null  ||  this.name.equals(name);      }
        public boolean isBoard(String board)   { return this.board  == null  ||  this.board.equals(board);    }
        public boolean isDevice(String device) { return this.device == null  ||  this.device.equals(device);  }
        public boolean is(String model, String name, String board, String device)
        {
            // All four fields must match; a matching model with a different board, for example,
            // fails this entry.
            return isModel(model)  &&  isName(name)  &&  isBoard(board)  &&  isDevice(device);
        }
        public String getDir() { return directory; }
    }
    private ArrayList<ProductDir> productDirs = new ArrayList<>();

    public ProductDirectories()
    {
        // Entries are tested in insertion order, so specific entries must come before the all-null
        // catch-all.
        add("SABRESD-MX6DQ", "sabresd_6dq", "SABRESD", "sabresd_6dq", "icesabre");
        add(null,             null,          null,     null,          "generic");
    }

    private void add(String model, String name, String board, String device, String directory)
    {
        productDirs.add(new ProductDir(model, name, board, device, directory));
    }

    public String findDir(String model, String name, String board, String device)
    {
        for(ProductDir productDir : productDirs)
        {
            if(productDir.is(model, name, board, device))
            {
                return productDir.getDir();
            }
        }
        // With the constructor's entries the loop always returns first, since the catch-all
        // matches everything.
        return "not_found";
    }

    public String findDir(SystemProperties systemProperties)
    {
        // A null property never matches a non-null entry field, because equals(null) is false, so
        // only the catch-all applies then.
        String model  = systemProperties.getProperty("ro.product.model");
        String name   = systemProperties.getProperty("ro.product.name");
        String board  = systemProperties.getProperty("ro.product.board");
        String device = systemProperties.getProperty("ro.product.device");

        return findDir(model, name, board, device);
    }
}
