// Stand-in for a T store library class.
package com.feelingk.iap.net;

public class ItemUse {
}
