/*
 * Four suits; Card.getSuit maps ids to them in blocks of nine.
 */
package con.andraft.durak.layout;

 public enum Suit {
	 
			 pica,
			 cresta,bybu,cherva
		
}
