/*
 * Checked exception used to carry a copied stack trace upward.
 */
package altevan;

public class MyException extends Exception{

}
