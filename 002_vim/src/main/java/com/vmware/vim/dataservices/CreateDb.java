/*
 * Command-line tool that creates a new database federation in a directory, along with a named
 * store inside it. main creates the federation with the superuser password, points a
 * StoreFactoryImpl at the bootstrap file that creation returns, and then creates the store with
 * the given database name and password.
 */
package com.vmware.vim.dataservices;

import com.vmware.vim.query.server.store.impl.DbUtil;
import com.vmware.vim.query.server.store.impl.StoreFactoryImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.FileSystemResource;

public class CreateDb {
    private static final String _licenseKey = "YOUR_XDB_LICENSE_KEY";

    public static void main(String[] args) throws Exception{
        // With fewer than four arguments, usage is printed and nothing is created; extra arguments
        // are ignored.
        if (args.length < 4) {
            printUse();
            return;
        }
        VmodlContext.initContext(new String[] {"com.vmware.vim.binding.dataservice"});

        String dir = args[0];
        String superpass = args[1];
        File directory = new File(dir);
        String dbname = args[2];
        String dbpass = args[3];
        
        StoreFactoryImpl sf = getStoreFactory(DbUtil.createFederation(directory, 4096, _licenseKey, superpass));
        sf.setDbName(dbname);
        sf.setPassword(dbpass);
        // The store is closed right after it is created, and exit(0) then ends the process.
        sf.createStore(superpass).close();
        System.exit(0);
    }
    
    private static StoreFactoryImpl getStoreFactory(File bs) throws IOException {
        StoreFactoryImpl sf = new StoreFactoryImpl();
        sf.setBootstrap(new FileSystemResource(bs));
        sf.init();        
        return sf;
    }
    
    private static void printUse()
    {
        System.out.println("Bad usage: \nCreate xDB instance.\n[0] : (empty) xDB target directory\n[1] : bootstrap file name\n[2] : local dbname\n[3] : dbpassword ");
    }
}
