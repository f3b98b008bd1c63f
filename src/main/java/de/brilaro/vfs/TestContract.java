/*
 * Reusable contract checks for VirtualFileSystem implementations, using the project's own Assert
 * class. testURI checks VFSURI parsing on its own. testVFS walks the root and its container
 * children through applyChildTest, which checks lookup semantics for each child and, when features
 * are enabled, hands each child to testFeatures and testMultithread. testVFSWrite creates a
 * randomly named folder under the root, then writes, rereads, deletes, moves and renames inside
 * it, checks data-monitor callbacks and finally removes the folder. Concurrent checks submit
 * Callables through GCD and wait on every Future, so a failure in any task resurfaces in the
 * calling method.
 */
package de.brilaro.vfs;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.NullOutputStream;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.Assert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestContract
{
   private static Logger logger = LoggerFactory.getLogger(TestContract.class);
   
   public static void testURI() throws Exception
   {
      VFSURI u1 = new VFSURI("vfs://bla/a/b");
      VFSURI u2 = new VFSURI("vfs://bla/a/b/");
      VFSURI u3 = new VFSURI("vfs://bla");
      VFSURI u4 = new VFSURI("vfs://bla/");
      
      Assert.assertEquals("bla", u1.getUID());
      Assert.assertEquals("bla", u3.getUID());
      Assert.assertEquals("a", u1.getPathSegment(0));
      Assert.assertEquals("a", u2.getPathSegment(0));
      Assert.assertEquals("b", u1.getPathSegment(1));
      Assert.assertEquals("b", u2.getPathSegment(1));
      Assert.assertEquals(null, u1.getPathSegment(2));
      Assert.assertEquals(null, u2.getPathSegment(2));
      
      //ROOT
      Assert.assertEquals(null, u4.getPathSegment(0));
      Assert.assertEquals(null, u4.getPathSegment(0));
      
      VFSURI u5 = new VFSURI("vfs://bla/a/b/c/d");
      
      // getPathBeyondSegment(i) joins the segments after index i with slashes: for a/b/c/d, index
      // 0 gives b/c/d and index 3, the last one, gives the empty string.
      Assert.assertEquals("b/c/d", u5.getPathBeyondSegment(0));
      Assert.assertEquals("c/d", u5.getPathBeyondSegment(1));
      Assert.assertEquals("d", u5.getPathBeyondSegment(2));
      Assert.assertEquals("", u5.getPathBeyondSegment(3));
      
      //segment list
      Assert.assertTrue(u4.getPathSegments().size()==0);
      // The bare authority must parse to zero segments both with and without a trailing slash,
      // while the trailing slash of u2 still leaves two segments.
      Assert.assertTrue(u3.getPathSegments().size()==0);
      Assert.assertTrue(u2.getPathSegments().size()==2);
      Assert.assertTrue(u1.getPathSegments().size()==2);
      Assert.assertTrue(u5.getPathSegments().size()==4);
      
   }
   
   /**
    * Run a common test set to check the filesystem implementation
    * 
    * @param vfs
    * @param testFeatures
    *           if true a tests on feature specif abstractions will be performed, otherwise not
    */
   public static void testVFS(VirtualFileSystem vfs, boolean testFeatures) throws Exception
   {
      //test creating root by different semantic
      VirtualDataObject root = vfs.getRoot();
      Assert.assertNotNull(root);
      
      Assert.assertNotNull(root.getURI()); //must be wrapped comletely again
      // The root URI must carry the file system's own UID, and its id is fixed regardless of the
      // implementation.
      Assert.assertEquals(root.getURI().getUID(), vfs.getUID());
      Assert.assertEquals("/", root.getId()); //id is always slash
      Assert.assertTrue("parent of root must be null", root.getParent() == null);
      
         //double check here explicity; wrap magic:
         VFSURI hardcodedRoot = VFSURI.create(vfs.getUID(), "/");
         VirtualDataObject rootBySlash = vfs.wrap(hardcodedRoot);
            Assert.assertNotNull(rootBySlash);
            Assert.assertNotNull(rootBySlash.getURI());
            Assert.assertEquals(rootBySlash.getURI().getUID(), vfs.getUID());
            Assert.assertEquals(hardcodedRoot, rootBySlash.getURI());
            Assert.assertEquals(rootBySlash.getURI(), root.getURI());
            Assert.assertEquals(rootBySlash.getId(), root.getId());
            Assert.assertEquals("/", rootBySlash.getId());
         // wrap must answer a null URI with null rather than throwing.
         Assert.assertEquals(null, vfs.wrap(null));
            
         
      //check for children
      List<VirtualDataObject> children = root.getChildren();
      Assert.assertNotNull(children);
      // The contract needs a non-empty root; an empty file system fails here before any per-child
      // check runs.
      Assert.assertTrue(children.size() > 0);
      
      // check uniqueness
      HashSet<String> uniqueChildren = new HashSet<String>();
      HashSet<String> uniqueChildrenURIs = new HashSet<String>();

      //test recursively
      applyChildTest(root, testFeatures);
      for (VirtualDataObject vdo : root.getChildren())
      {
         Assert.assertFalse("is not unique", uniqueChildren.contains(vdo.getId()));
         uniqueChildren.add(vdo.getId());
         
         Assert.assertFalse("uri not unique", uniqueChildrenURIs.contains(vdo.getURI().toString()));
         uniqueChildrenURIs.add(vdo.getURI().toString());
         
         if (vdo.isContainer())
            applyChildTest(vdo, testFeatures);
      }
      
   }

   /**
    * Picks a container under the root, the last one in listing order if there are several, and
    * checks that a virtual file system built on it reports "/" as its root id. The chosen
    * container must have children; otherwise an IllegalArgumentException tells the caller to
    * supply such a file system.
    */
   public static void testVFSVirtSubRoot(VirtualFileSystem vfs)
   {
      VirtualDataObject subRoot = null;
      for (VirtualDataObject vdo : vfs.getRoot().getChildren())
      {
         if (vdo.isContainer())
         {
            subRoot = vdo;
         }
      }
      
      if (subRoot == null || subRoot.getChildren().size() == 0)
         throw new IllegalArgumentException("provide a vfs for test with a filled subcontainer under its root");
      
      
      VirtualFileSystem virtVFS = VirtualFileSystemVirtualizer.createVirtual("virtualizedvfs",subRoot);
      Assert.assertEquals(virtVFS.getRoot().getId(), "/");
   }

   
   /**
    * Just a standard test session for the children of the given root.
    * checks:
    *    - the children's id uniqueness
    *    - the children's uri uniqueness
    *    - the non existent semantic for get child, when given an id which doesnt exist
    *    - checks the data transfer client -> server
    *    - compares meta.getSize with actually written size
    * 
    * @param root
    * @param testFeatures
    * @throws Exception shouldn't happen
    */
   private static void applyChildTest(VirtualDataObject root, boolean testFeatures) throws Exception
   {
      List<VirtualDataObject> children = root.getChildren();
      HashSet<String> uniqueChildren = new HashSet<String>();
      HashSet<String> uniqueChildrenURIs = new HashSet<String>();
      
      // One random UUID per call serves as an id that no child has, used to probe hasChild,
      // getChild and wrap on a missing entry.
      String randomId = UUID.randomUUID().toString();
      // Allocated once per call and handed to every testFeatures call in the loop below for
      // copying read streams.
      byte[] testbuffer = new byte[8*1024*1024]; //for reading, so its a 8MB test buffer
      
      for (VirtualDataObject child : children)
      {
         // Ids and URIs are collected in sets as the loop goes, so a repeated id or URI among
         // siblings fails on its second occurrence.
         Assert.assertFalse("is not unique", uniqueChildren.contains(child.getId()));
         uniqueChildren.add(child.getId());
         
         Assert.assertFalse("uri not unique", uniqueChildrenURIs.contains(child.getURI().toString()));
         uniqueChildrenURIs.add(child.getURI().toString());
         
         Assert.assertNotNull("child id must not be null "+child.getURI(),child.getId());
         logger.info("child of "+root.getId()+" is "+child.getId()+" ("+child.getURI()+")");

         // check semantics for children; check parent semantics if appropriate; check uniqueness of uri and unsuffiency of getChild when uri not exists
            //check unsufficent getChild()
            VirtualDataObject childByLookup = root.getChild(child.getId());
            // Looking a child up by its own id must return an object with the same id, and the
            // child's parent must have the id of the container under test.
            Assert.assertNotNull(childByLookup);
            Assert.assertEquals(child.getId(), childByLookup.getId());
            Assert.assertEquals(root.getId(), child.getParent().getId());
            
            Assert.assertTrue(root.hasChild(child.getId()));
            Assert.assertFalse("random id must not exists",root.hasChild(randomId));
            
            // The result is checked only after the wrap probe below, which uses the same missing
            // id.
            VirtualDataObject unavail = root.getChild(randomId);
            
         //check semantic of wrap() and getChild when a random id is given: getChild must return null, wrap must throw
            try
            {
               // A URI whose path is the random id, under this context's UID, must make wrap throw
               // FileSystemException; if wrap returns anything, the RuntimeException ends the test
               // and names the returned object.
               VirtualDataObject vdo = root.getContext().wrap(VFSURI.create(root.getContext().getUID(), randomId));
               throw new RuntimeException("expected to fail with fs exception when wrapping a random id, but got "+vdo);
            }
            catch (FileSystemException e)
            {
               //expected
            }            
            Assert.assertTrue(unavail == null); //check semantic of getChild()
         
         // Feature and concurrency checks run per child and only on request, since they read every
         // readable child completely.
         if (testFeatures)
         {
            testFeatures(child, testbuffer);

            testMultithread(child);
         }

      }
      
   }
   
   /**
    * Runs two phases of 20 concurrent GCD tasks against the given object, and each phase is fully
    * awaited before the next starts. First every task lists the children; then every task reads
    * each readable child to the end and, where metadata exists, compares the byte count with
    * getBlobSize. Future.get rethrows a task's failure, so an assertion failing inside any task
    * fails this method.
    */
   private static void testMultithread(final VirtualDataObject root) throws Exception
   {
      logger.info("testing concurrency 20");
      
      //check for children in parallel
      {
         List<Future<?>> futures = new ArrayList<Future<?>>();
         for (int i = 0;i < 20;i++)
         {
            Future<?> f = GCD.submit("test"+i, new Callable<Void>()
            {
               
               @Override
               public Void call() throws Exception
               {
                   for (VirtualDataObject vdo : root.getChildren())
                   {
                      Assert.assertNotNull(vdo);
                   }
                  return null;
               }
            });
            futures.add(f);
         }
         
         for (Future<?> f : futures)
            f.get();
      }
      
      //check for read stream in parallel
      {
         List<Future<?>> futures = new ArrayList<Future<?>>();
         for (int i = 0;i < 20;i++)
         {
            Future<?> f = GCD.submit("test"+i, new Callable<Void>()
            {
               
               @Override
               public Void call() throws Exception
               {
                   for (VirtualDataObject vdo : root.getChildren())
                   {
                      if (vdo.hasAbstraction(OperationStreamRead.class))
                      {
                         InputStream in = vdo.getAbstraction(OperationStreamRead.class).readStream();
                         Assert.assertNotNull(in);
                         // NullOutputStream discards the bytes but counts them, so its size is the
                         // number of bytes the stream delivered.
                         NullOutputStream out = new NullOutputStream();
                         UtilIO.transfer(in, out);
                         if (vdo.hasAbstraction(OperationMeta.class))
                         {
                            long len = vdo.getAbstraction(OperationMeta.class).getBlobSize();
                            Assert.assertEquals("meta data size does not fit",(int)out.getSize(),(int)len);
                         }
                         in.close();
                         
                      }
                      
                      
                   }
                  return null;
               }
            });
            futures.add(f);
         }
         
         for (Future<?> f : futures)
            f.get();
      }
   }

   /**
    * Can check the features for this one virtualdataobject.
    * checks (subset):
    *    intruding root directory with create/delete
    *    for each available feature it will be tested
    * 
    * @param vdo the object to inspect
    * @param buffer a prealloc buffer for repeattesting anything
    */
   private static void testFeatures(VirtualDataObject vdo, byte[] buffer) throws Exception
   {
      //1. check local file privilege
      if (vdo.hasAbstraction(OperationLocalFile.class))
      {
         // An object offering a local file must point at a file that exists on disk.
         Assert.assertTrue(vdo.getAbstraction(OperationLocalFile.class).getFile().exists());
      }
      if (vdo.hasAbstraction(OperationImageSize.class))
      {
         // Both the plain and the rotated image size must be available, not null.
         Assert.assertNotNull(vdo.getAbstraction(OperationImageSize.class).getImageSize());
         Assert.assertNotNull(vdo.getAbstraction(OperationImageSize.class).getImageSizeRotated());
      }
      
      //2. check read stream
      if (vdo.hasAbstraction(OperationStreamRead.class))
      {
         // Returning here also skips the create and delete check further down for such objects.
         if (vdo.getId().toLowerCase().startsWith("ntuser")) //ntuser.dat is always in use under windows
            return;
         
           InputStream in = vdo.getAbstraction(OperationStreamRead.class).readStream();
           Assert.assertNotNull(in);
           NullOutputStream out = new NullOutputStream();
           // Copying goes through the caller's shared buffer instead of a fresh one per object.
           UtilIO.transfer(in, out, buffer);
           
           if (vdo.hasAbstraction(OperationMeta.class))
           {
              long len = vdo.getAbstraction(OperationMeta.class).getBlobSize();
              Assert.assertEquals("meta data size does not fit",(int)out.getSize(),(int)len);
           }
           logger.info("read check "+out.getSize());
           
           in.close();
           
            


         
      }
      
      //3. write stream is not checked
      if (vdo.hasAbstraction(OperationStreamWrite.class))
      {
      }
      
      
      //4. check create and delete
      if (vdo.hasAbstraction(OperationCreate.class) && vdo.hasAbstraction(OperationDelete.class))
      {
         // A random UUID as the name keeps the created child from colliding with existing entries.
         String id = UUID.randomUUID().toString();
         
         // The false flag asks for a non-container child; testVFSWrite passes true when it needs a
         // folder. The object returned by createChild and the one found afterwards by getChild
         // must agree on the id.
         VirtualDataObject nnvdo = vdo.getAbstraction(OperationCreate.class).createChild(id,false);
         Assert.assertNotNull(nnvdo);
         VirtualDataObject newvdo = vdo.getChild(id);
         
            Assert.assertNotNull(newvdo);
            Assert.assertEquals(id, newvdo.getId());
            Assert.assertEquals(nnvdo.getId(), newvdo.getId());
            
            Assert.assertTrue(vdo.hasChild(id));
         
         // Deleting through the looked-up object, not the one createChild returned, must still
         // make hasChild false on the parent.
         newvdo.getAbstraction(OperationDelete.class).delete();
         
         Assert.assertFalse(vdo.hasChild(id));
      }
      
      
   }

   
   /**
    * Dumps the given vfs as helpful tree, prints it and returns it.
    * 
    * @param vfs
    * @return the dumped tree
    */
   public static String dumpVFS(VirtualFileSystem vfs)
   {
      // Builds the tree from the root's children at indent zero, prints it to standard output and
      // returns the same text.
      StringBuilder sb = new StringBuilder();
      dumpVFS(sb,vfs.getRoot(),0);
      System.out.println(sb);
      return sb.toString();
   }
   
   /**
    * Writes one "+id" line per child, indented by level spaces; a container is followed, two
    * spaces deeper, by "[empty]" or by "|" and then its own children. For a root holding folder a
    * with file x, the text is "+a", "  |", "  +x", each on its own line.
    */
   private static void dumpVFS(StringBuilder sb, VirtualDataObject root, int level)
   {
      // Each nesting level adds this many spaces of indent.
      int tab = 2;
      
      for (VirtualDataObject vdo : root.getChildren())
      {
         for (int i = 0; i < level;i++)
            sb.append(' ');
         sb.append("+");
         sb.append(vdo.getId());
         sb.append("\n");
         
         if (vdo.isContainer())
         {
            if (vdo.getChildren().size() == 0)
            {
               for (int i = 0; i < level+tab;i++)
                  sb.append(' ');
               
               sb.append("[empty]\n");
            }
            else
            {
               for (int i = 0; i < level+tab;i++)
                  sb.append(' ');
               
               sb.append("|\n");
               dumpVFS(sb,vdo,level+tab);  
            }
         }
      }
   }

   /**
    * Simulates common operations of a client.
    * This tests following abstractions:
    *    get/list folder contents (concurrent)
    *    create folder
    *    create files in folder
    *    write file streamwise (concurrent)
    *    ensure written file contents (to be the same data)
    *    ensure written file length (to be the same size in bytes)
    *    list folder contents afterwards (concurrent listing and lock free writes on multiple childs)
    *    remove child
    *    check for intended semantic removed child, when vfs (or given vdo) is destroyed
    *    move children into an empty subfolder
    *    check for intended semantic, moved folder is destroyed
    *    check unique of moved child after the move (do not mention renaming a child in the move)
    *    do some test against the datamonitor
    *    remove the created stuff
    * 
    * @param vfs
    */
   public static void testVFSWrite(VirtualFileSystem vfs) throws Exception
   {
      //sub folder pseudo unique random name
      String childToCreate = "vfswrite_unit_test_"+UUID.randomUUID().toString();

      //create new folder to perform test
      Assert.assertTrue(vfs.getRoot().hasAbstraction(OperationCreate.class));
      // The random folder name must not exist yet, and getChild must report the missing name as
      // null.
      VirtualDataObject folder = vfs.getRoot().getChild(childToCreate);
      Assert.assertTrue("the child must not exist for testing "+childToCreate,folder==null);
      // true asks for a container, which the asserts below confirm: it can create and delete
      // children but offers no read or write stream.
      folder = vfs.getRoot().getAbstraction(OperationCreate.class).createChild(childToCreate, true);
      logger.info("testing "+folder.getId());
      Assert.assertEquals(vfs.getRoot().getChild(childToCreate).getId(),childToCreate);
      Assert.assertEquals(folder.getId(), childToCreate);
      Assert.assertEquals(vfs.getRoot().getChild(childToCreate).getURI(), folder.getURI());
      
      Assert.assertTrue(folder.hasAbstraction(OperationCreate.class));
      Assert.assertTrue(folder.isContainer());
      Assert.assertFalse(folder.hasAbstraction(OperationStreamRead.class));
      Assert.assertFalse(folder.hasAbstraction(OperationStreamWrite.class));
      Assert.assertTrue(folder.hasAbstraction(OperationDelete.class));
      Assert.assertEquals("/",vfs.getRoot().getId());
      Assert.assertTrue("root of parent must be null", vfs.getRoot().getParent() == null);
      
      /*
       * create some concurrent writes and reads 
       */
      List<Future<?>> futures = new ArrayList<Future<?>>();
      final VirtualDataObject root = folder;
      // generateTestData yields 101 entries, 100 small ones and one of 30 MiB, with the same
      // contents on every run.
      final Map<String,byte[]> testset = generateTestData();
      
      // The loop bound of 1 submits a single task, whose Future is awaited below.
      for (int i = 0;i < 1;i++)
      {
         Future<?> future = GCD.submit("test"+i, new Callable<Void>()
         {
            
            @Override
            public Void call() throws Exception
            {
                for (VirtualDataObject vdo : root.getChildren())
                {
                   Assert.assertNotNull(vdo);
                }
                
                for (Map.Entry<String,byte[]> entry : testset.entrySet())
                {
                   logger.info("vfswrite checking "+entry.getKey()+"->"+entry.getValue().length);
                   VirtualDataObject child;
                   // Reusing an existing child lets the body run whether or not the entry was
                   // already created.
                   if (root.hasChild(entry.getKey()))
                   {
                      child = root.getChild(entry.getKey());
                   }
                   else
                      child = root.getAbstraction(OperationCreate.class).createChild(entry.getKey(), false);
                   
                   // Children created with false must be plain files offering read, write, local
                   // file and delete, but no create.
                   Assert.assertFalse(child.hasAbstraction(OperationCreate.class));
                   Assert.assertFalse(child.isContainer());
                   Assert.assertTrue(child.hasAbstraction(OperationStreamRead.class));
                   Assert.assertTrue(child.hasAbstraction(OperationStreamWrite.class));
                   Assert.assertTrue(child.hasAbstraction(OperationLocalFile.class));
                   Assert.assertTrue(child.hasAbstraction(OperationDelete.class));
                   
                   // Before writing, the stream length of the child must match the length of its
                   // local file.
                   InputStream in = child.getAbstraction(OperationStreamRead.class).readStream();
                   NullOutputStream out = new NullOutputStream();
                   UtilIO.transfer(in, out);
                   in.close();
                   Assert.assertEquals("local and stream data must be the same",child.getAbstraction(OperationLocalFile.class).getFile().length(),out.getSize());
                   
                   //write operation test
                   OutputStream wout = child.getAbstraction(OperationStreamWrite.class).writeStream();
                   // The stream is closed before the reread, which must then return exactly the
                   // bytes written, checked both by content and against the local file's length.
                   wout.write(entry.getValue());
                   wout.close();
                   
                   //reread test
                   in = child.getAbstraction(OperationStreamRead.class).readStream();
                   byte[] reread = UtilIO.read(in);
                   Assert.assertArraysEquals("data must be same", entry.getValue(), reread);
                   in.close();
                   Assert.assertEquals("local and stream data must be the same",child.getAbstraction(OperationLocalFile.class).getFile().length(),reread.length);
                   Assert.assertEquals("written data must be equal to testset size",reread.length,entry.getValue().length);
                                      
                }

                return null;
             }
         });
         futures.add(future);
      }
      
      //ensure threads where successful
      for (Future<?> future:futures)
         future.get();
     
      // The folder was created empty, so after the writes it must hold exactly one child per test
      // entry, 101 in all.
      Assert.assertEquals("expected children ", testset.size(),folder.getChildren().size());
      
      /*
       * remove a child and ensure semantics 
       */
      VirtualDataObject delTest = folder.getChildren().get(0);
         String idDelTest = delTest.getId();
         
         // The first listed child is deleted. Afterwards getChild must return null for its id, the
         // listing must shrink by one to 100, and the deleted handle must throw
         // IllegalStateException from every accessor.
         delTest.getAbstraction(OperationDelete.class).delete();
         
         Assert.assertTrue("child must not exist anymore " + idDelTest, folder.getChild(idDelTest) == null);
         Assert.assertEquals("must be one child less", testset.size() - 1, folder.getChildren().size());
         assertIllegalState(delTest);
      
      
      /*
       * move children to subfolder (into empty folder)
       */
      
      VirtualDataObject subFolder = UtilVFS.ensureChildContainer(folder, "2348hdhsjd83h47_subfolder");
      UtilVFS.moveChildren(folder, subFolder);
         Assert.assertEquals("only the subfolder must exist", 1, folder.getChildren().size());
      
      /*
       * rename a child in an empty folder
       */
      
      VirtualDataObject renamedSubFolder = subFolder.getAbstraction(OperationMove.class).setId("ndsjkdssd823zdshj823hjsd0");
         // setId returns a new object for the renamed folder, and the old handle must become
         // unusable, like a deleted one.
         assertIllegalState(subFolder);
         folder.getChild(renamedSubFolder.getId()).getURI().equals(renamedSubFolder.getURI());
         
         
       
      
      /*
       * copy data or create with stream; then use datamonitor to test sync or same object semantic
       */
      
      //first we need two containing the same data under different objects. Assure same data
      VirtualDataObject vdo1 = UtilVFS.ensureChild(folder, "megasuperduper_83hddzajy73_test.bin");
      VirtualDataObject vdo2 = UtilVFS.ensureChild(folder, "megasuperduper_83hddzajy73_test.bin");
      // Each future is completed by the matching callback and awaited later with a timeout,
      // turning an asynchronous notification into a checkable result.
      final SettableFuture<Boolean> futureDmVdo1 = SettableFuture.create();
      final SettableFuture<Boolean> futureDmVdo2 = SettableFuture.create();

      OperationDataMonitor.DataMonitorCallback dmVdo1 = new OperationDataMonitor.DataMonitorCallback()
      {
         @Override
         public void onDataChanged(VirtualDataObject vdo)
         {
            futureDmVdo1.set(true);
            logger.info("got datachanged 1 "+vdo);
         }
      };
      OperationDataMonitor.DataMonitorCallback dmVdo2 = new OperationDataMonitor.DataMonitorCallback()
      {
         @Override
         public void onDataChanged(VirtualDataObject vdo)
         {
            futureDmVdo2.set(true);
            logger.info("got datachanged 2 "+vdo);
         }
      };

      // Monitoring is tested only when vdo1 offers it, and vdo2 is then expected to offer it as
      // well.
      if (vdo1.hasAbstraction(OperationDataMonitor.class))
      {
         logger.info("testing datamonitor on "+vdo1.getURI());
         vdo1.getAbstraction(OperationDataMonitor.class).registerDataMonitorCallback(dmVdo1);
         vdo2.getAbstraction(OperationDataMonitor.class).registerDataMonitorCallback(dmVdo2);   
      }
      
      // Timestamp and size before the overwrite, compared afterwards to show that the write
      // changed both.
      long lastMod = vdo1.getAbstraction(OperationMeta.class).getLastModified();
      long size = vdo1.getAbstraction(OperationMeta.class).getBlobSize();

      // Without the pause the new modification time could equal lastMod, and the lastmod assertion
      // below would fail.
      Thread.sleep(3000); //simulate a diff in creation; since filesystem usually has only second resolution

      // Writes 1025 random bytes; the size check below relies on the file not already being 1025
      // bytes long.
      byte[] blub1 = writeTestShit(vdo1, 1025);
      assertBlobData(blub1, vdo1);
      
      Assert.assertTrue("lastmod must differ",lastMod != vdo1.getAbstraction(OperationMeta.class).getLastModified());
      Assert.assertTrue("size must differ", size != vdo1.getAbstraction(OperationMeta.class).getBlobSize());
      
      //check for same semantic
      assertBlobData(blub1,vdo2);
      Assert.assertEquals("lastmod must be the same",vdo1.getAbstraction(OperationMeta.class).getLastModified(),vdo2.getAbstraction(OperationMeta.class).getLastModified());
      Assert.assertEquals("size must be the same",vdo1.getAbstraction(OperationMeta.class).getBlobSize(), vdo2.getAbstraction(OperationMeta.class).getBlobSize());
      
      if (vdo1.hasAbstraction(OperationDataMonitor.class))
      {
         logger.info("waiting for data changed event on "+vdo1.getURI()+" and "+vdo2.getURI());
         // Each wait gives up after 15 seconds, so a missing notification fails with a timeout
         // instead of blocking forever.
         Boolean b1 = futureDmVdo1.get(15, TimeUnit.SECONDS);
         Boolean b2 = futureDmVdo2.get(15, TimeUnit.SECONDS);
         
         Assert.assertTrue(b1);
         Assert.assertTrue(b2);
         
         // The first callbacks are unregistered before the deletion phase registers its own.
         vdo1.getAbstraction(OperationDataMonitor.class).unregisterDataMonitorCallback(dmVdo1);
         vdo2.getAbstraction(OperationDataMonitor.class).unregisterDataMonitorCallback(dmVdo2);   
         
         logger.info("success");
      }
      
      
      
      try
      {
         // Asking for the private marker interface must throw UnkownAbstractionException. The
         // cleanup below runs only inside the catch, so if the call returns, the RuntimeException
         // ends the test and the test folder remains.
         folder.getAbstraction(UnkownAbstraction.class);
         throw new RuntimeException("must fail with unkown abstractionexception");
      }
      catch (UnkownAbstractionException e)
      {
         /* 
          * delete files in folder 
          *      try out just removing the child
          *      not removing anything in the test set
          */
         
          final SettableFuture<Boolean> futureDelete = SettableFuture.create();
      
         if (vdo1.hasAbstraction(OperationDataMonitor.class))
         {
            // Deleting a monitored file must fire the callback with a null object, and the future
            // records that the notification arrived.
            vdo1.getAbstraction(OperationDataMonitor.class).registerDataMonitorCallback(new OperationDataMonitor.DataMonitorCallback()
            {
               
               @Override
               public void onDataChanged(VirtualDataObject vdo)
               {
                  Assert.assertTrue(vdo == null);
                  futureDelete.set(true);
               }
            });
            
            vdo1.getAbstraction(OperationDelete.class).delete();
            Assert.assertTrue(futureDelete.get(15, TimeUnit.SECONDS));
            // The handle is destroyed after its file is gone, which happens only on the monitoring
            // path.
            vdo1.destroy();
         }
         
        
         
         
         // The folder still holds the renamed subfolder and possibly the test file; after deleting
         // it, the root must no longer find the folder name.
         folder.getAbstraction(OperationDelete.class).delete();
         Assert.assertTrue("testfolder must be removed now",vfs.getRoot().getChild(childToCreate)==null);
         
         logger.info("vfswrite test success");
      }
      

   }

   /**
    * Reads the whole content of vdo into memory through UtilVFS.transfer and requires it to equal
    * data byte for byte.
    */
   private static void assertBlobData(byte[] data, VirtualDataObject vdo) throws UnkownAbstractionException, IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      UtilVFS.transfer(vdo, out);
      Assert.assertArraysEquals("given data must be same like vdo data", data, out.toByteArray());
   }


   
   //XXX this is not optimal but ok
   private static byte[] writeTestShit(VirtualDataObject vdo, int len) throws UnkownAbstractionException, IOException
   {
      // Fills len bytes from an unseeded Random, writes them as the object's content via
      // UtilVFS.transfer and returns them for later comparison with assertBlobData.
      byte[] data = new byte[len];
      Random rand = new Random();
      rand.nextBytes(data);
      
      UtilVFS.transfer(new ByteArrayInputStream(data), vdo);
      
      return data;
   }


   /**
    * Asserts an illegalstate exception to all verbisoties.
    **/
   private static void assertIllegalState(VirtualDataObject vdo)
   {
      // Each accessor must throw IllegalStateException, and the next one is tried only inside the
      // previous catch, so the order is getParent, getId, getAbstraction, getChildren, getChild,
      // getURI. If a call returns normally, the RuntimeException thrown is not an
      // IllegalStateException, so it escapes every catch and fails the caller.
      try
      {
         vdo.getParent();
         throw new RuntimeException("must throw");
      }
      catch (IllegalStateException e)
      {
         try
         {
            vdo.getId();
            throw new RuntimeException("must throw");
         }
         catch (IllegalStateException e1)
         {
            try
            {
               vdo.getAbstraction(OperationLocalFile.class);
               throw new RuntimeException("must throw");
            }
            catch (IllegalStateException e2)
            {
               try
               {
                  vdo.getChildren();
                  throw new RuntimeException("must throw");
               }
               catch (IllegalStateException e3)
               {
                  try
                  {
                     vdo.getChild("yadda");
                     throw new RuntimeException("must throw");
                  }
                  catch (IllegalStateException e4)
                  {
                     try
                     {
                        vdo.getURI();
                        throw new RuntimeException("must throw");
                     }
                     catch (IllegalStateException e5)
                     {
                        
                     }
                  }
               }
            }
         }
      }
   }


   private static Map<String, byte[]> generateTestData()
   {
      HashMap<String, byte[]> data = new HashMap<String, byte[]>();
      // A fixed seed makes the generated bytes identical on every run.
      Random rand = new Random(23545);
      
      //gen small files
      for (int i = 0;i < 100;i++)
      {
         // Entry i is named by its index and holds i*10 bytes, so sizes run from 0 for "0" to 990
         // for "99".
         byte[] buffer = new byte[i*10];
         rand.nextBytes(buffer);
         data.put(""+i, buffer);
      }
      
      //gen fat files
      byte[] fatguy = new byte[1024*1024*30];
      // The extra entry of 30*1024*1024 = 31457280 bytes exercises streaming of a large file
      // alongside the small ones.
      rand.nextBytes(fatguy);
      data.put("fatguy", fatguy);
      
      return data;
   }


   //unit test wrapper and other tests
   
   private interface UnkownAbstraction
   {
      
   }
   
   /**
    * Local file system used by main, with a fixed UID so its URIs always carry the same authority.
    */
   private static class TestLFS extends AbsLocalFileSystem
   {
      public TestLFS(){}

      @Override
      public String getUID()
      {
         return "bla1234";
      }
      
      public TestLFS(File base)
      {
         super(base);
      }

   }
   
   public static void main(String[] args) throws Exception
   {
      // testURI needs no file system and runs first. The write test then runs twice, once on a
      // virtual file system rooted at the home directory object and once on its Downloads child,
      // each time creating and finally deleting a random folder there.
      testURI();
      File file = new File(System.getProperty("user.home"));
      
      
      testVFSWrite(VirtualFileSystemVirtualizer.createVirtual("virt_test", new TestLFS(file).getRoot()));
      testVFSWrite(VirtualFileSystemVirtualizer.createVirtual("virt_test2", new TestLFS(file).getRoot().getChild("Downloads")));

      
      
      System.out.println("ugly main test success");
   }

}
