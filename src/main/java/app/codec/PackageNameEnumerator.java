/*
 * Lists the package names of the apps installed on the device as an Enumeration. The first call to
 * hasMoreElements, nextElement or nextPackageName reads the list through the Context's
 * PackageManager and keeps an iterator over it. Each later call walks that same iterator. Reading
 * fails with an unchecked PackageNameEnumeratorException when the lookup throws, returns null or
 * returns an empty list. Each method also runs arithmetic checks on the shared static counter and
 * checkValue fields, and none of them changes the names returned.
 */
package app.codec;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.arxan.guardit4j.util.PackageNameEnumeratorException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class PackageNameEnumerator implements Enumeration {

   public static int divisor = 2;
   public static int counter = 65;
   private Context context;
   /**
    * Stays null until loadPackages succeeds, so it doubles as the "already loaded" flag.
    */
   private Iterator<PackageInfo> packageIterator = null;

   public static int checkValue;
   public static int unit = 1;

   public PackageNameEnumerator(Context context) {
      this.context = context;

   }

   public static int getZero() {
		return 0;
	}
   
   public static int getFiftyFour() {
		return 54;
	}
	
	   public static int getTwo() {
			return 2;
		}
	
public static int getOne() {
	return 1;
}

	   // Lazily loads the installed packages; fails when none can be read.
	   private void loadPackages() {
		      if(this.packageIterator == null) {
		         List<PackageInfo> installedPackages;
		         try {
		            // Flags 0 asks for no extra package details, since only packageName is read.
		            // Any failure is turned into a PackageNameEnumeratorException and thrown
		            // without a throws clause.
		            installedPackages = this.context.getPackageManager().getInstalledPackages(0);
		         } catch (Exception e) {
		            throw rethrow(new PackageNameEnumeratorException());
		         }

		         // With the starting values, counter 65 gives (65 + 1) * 65 = 4290, and 4290 % 2 =
		         // 0, which matches the default checkValue of 0.
		         int product = (counter + getOne()) * counter;
		         if(product % divisor != checkValue) {
		            counter = getFiftyFour();
		            checkValue = 70;
		         }

		         if(installedPackages == null) {
		            throw rethrow(new PackageNameEnumeratorException());
		         }

		         int size = installedPackages.size();
		         int current = counter;
		         if(current * (unit + current) % divisor != 0) {
		            PackageNameEnumerator.counter = 88;
		            checkValue = 73;
		         }

		         // Rejecting an empty list means the first hasMoreElements call after a successful
		         // load returns true.
		         if(size == 0) {
		            throw rethrow(new PackageNameEnumeratorException());
		         }

		         // The list is read only once per instance, so packages installed after this point
		         // are not seen.
		         this.packageIterator = installedPackages.iterator();
		      }
	   }

   /**
    * Returns the next package name as a String; it fails the same way as the underlying Iterator
    * once the list is used up.
    */
   public String nextPackageName() {
      this.loadPackages();
      int current = counter;
      if((unit + current) * current % divisor != checkValue) {
    	  counter = 51;
    	  checkValue = getFiftyFour();
    	  int updated = counter;
    	  if(updated * (unit + updated) % getTwo() != 0) {
    	     counter = 39;
    	     checkValue = getFiftyFour();
    	  }
      }

      Iterator<PackageInfo> iterator = this.packageIterator;
      return iterator.next().packageName;
   }

   @Override
   public boolean hasMoreElements() {
      this.loadPackages();
      Iterator<PackageInfo> iterator = this.packageIterator;
      int current = counter;
      if((unit + current) * current % divisor != getZero()) {
  	    PackageNameEnumerator.counter = 59;
  	    checkValue = getFiftyFour();
      }

      return iterator.hasNext();
   }

   @Override
   public Object nextElement() {
       int current = counter;
       int product = current * (unit + current);
       if(product % divisor != 0) {
           int value = getFiftyFour();
           if(value * (unit + value) % getTwo() != 0) {
               PackageNameEnumerator.counter = getFiftyFour();
               checkValue = getFiftyFour();
           }
           PackageNameEnumerator.counter = getFiftyFour();
           checkValue = 77;
       }

       return this.nextPackageName();
   }

   // Throws the given exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
