/*
 * Doubly linked list of floats that add grows at the tail. Once full, reuse moves the head node to
 * the tail with a new value, so the node count stays fixed. poll walks from the newest value to
 * the oldest through a cursor, and rewind restarts that walk at the tail.
 */
package sensor.signal;

public class FloatQueue {
	private Node head;
	private Node tail;
	private Node cursor;
	private int size = 0;
	private boolean exhausted = false;
	
	public FloatQueue() {
		
	}
	
	public float poll(){
		Node current = this.cursor;
		
		if(current == null && !exhausted)
			current = this.tail;
		
		if(current != null){
			this.cursor = current.prev;
			exhausted = this.cursor == null;
			return current.value;
		}
		
		// Once the walk has passed the oldest node, Float.MIN_VALUE (the smallest positive float)
		// is returned until rewind is called.
		return Float.MIN_VALUE;
	}
	
	// moves the oldest node to the end with a new value
	public void reuse(float value) {
		Node node = this.head;
		
		if(node == null)
			return;

		this.head = node.next;
		if(this.head != null)
			this.head.prev = null;
		// size is left unchanged, since an existing node is relinked rather than a new one
		// created.
		node.next = null;
		node.value = value;
		if(this.tail != null)
			this.tail.next = node;
		node.prev = this.tail;
		this.tail = node;
	}
	
	public void add(float val) {
           Node node;
           
           if(this.head == null){
              node = new Node(val, null, null);
              head = node;
           }
           else{
                 Node prev = this.tail;
                 node = new Node(val, prev, null);
                 prev.next = node;
           }
           this.tail = node;
           size++;
     }
	
	public void rewind() {
		this.cursor = this.tail;
		exhausted = false;
	}
	
	public int getSize() {
		return size;
	}
	
	public class Node {
		float value;
		Node next;
		Node prev;
		
		public Node(float val, Node prev, Node next) {
			this.value = val;
			this.next = next;
			this.prev = prev;
		}
	}
}
