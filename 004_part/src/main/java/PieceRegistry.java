/**
 * One shared list of pieces in which a piece's position is its typeset id. getPiece returns null
 * past the end. clearPieces resets each stored piece and nulls its slot but keeps the length, so
 * reloads replace slots with setPieceAt instead of appending.
 */
public final class PieceRegistry {
   private static PieceRegistry instance = null;
   private ObjectVector pieces = new ObjectVector();

   private PieceRegistry() {
   }

   public static final PieceRegistry getInstance() {
      if (instance == null) {
         instance = new PieceRegistry();
      }

      return instance;
   }

   public final Piece getPiece(int index) {
      return index >= this.pieces.size ? null : (Piece)this.pieces.elementAt(index);
   }

   public final void addPiece(Piece piece) {
      this.pieces.add(piece);
   }

   public final void setPieceAt(Piece piece, int index) {
      this.pieces.setElementAt(piece, index);
   }

   public final void clearPieces() {
      Object[] elements = this.pieces.elements;

      for(int k = 0; k < elements.length; ++k) {
         Piece piece = (Piece)elements[k];
         if (piece != null) {
            piece.reset();
            this.pieces.setElementAt(null, k);
         }
      }

   }
}
