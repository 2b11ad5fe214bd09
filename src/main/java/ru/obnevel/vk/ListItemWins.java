/*
 * Shows one prize type, an ApiParams.Type, as a list row with an icon, a title and a description.
 * The constructor inflates the layout, sets the tap highlight colours and the regular font, and
 * forwards taps to the Listener. setType stores the type and copies its icon and text resources
 * into the views.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.obnevel.vk.data.ApiParams;

public class ListItemWins extends FrameLayout {

	/**
	 * Интерфейс обратного вызова для уведомления о событиях
	 */
	public interface Listener {
		/**
		 * Receives the tapped row, so the handler can read the chosen type through getType().
		 */
		void onSelected(ListItemWins item);
	}

	
	//
	// Поля
	//
	private AnimatedFrameLayout  mBgItem;
	private ImageView            mImageIcon;
	private TextView             mTextTitle;
	private TextView             mTextDetail;
	
	/**
	 * Null until setType is called; getType returns it unchanged.
	 */
	private ApiParams.Type       mType;
	
	//
	// Поля для работы в качестве обозревателя
	//
	private Listener mListener;
	

	//
	// Конструкторы
	//

	public ListItemWins(Context context) {
		this(context, null);
	}

	public ListItemWins(Context context, AttributeSet attrs) {
		super(context, attrs);

		//
		// Создать элемент
		//
		LayoutInflater.from(context).inflate(R.layout.listitem_wins, this, true);
		
		//
		// Цвета
		//
		Resources res= context.getResources();
		
		int itemsTapedColor= res.getColor(R.color.app_black);
		int itemsCircleColor= res.getColor(R.color.app_black);
		
		//
		// Подсветка
		//
		mBgItem= (AnimatedFrameLayout)findViewById(R.id.bgItem);
		mBgItem.setBackgroundTapedColor(itemsTapedColor);
		mBgItem.setCircleColor(itemsCircleColor);
		
		//
		// Регистрировать события нажатия
		//
		mBgItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made with no listener set are ignored.
				if (mListener != null)
					mListener.onSelected(ListItemWins.this);
			}
		});

		//
		// Получить элементы
		//
		mImageIcon= (ImageView)findViewById(R.id.imageIcon);
		
		mTextTitle= (TextView)findViewById(R.id.textTitle);
		// Both text views use the app's regular font from Font.
		mTextTitle.setTypeface(Font.getRegular());
		
		mTextDetail= (TextView)findViewById(R.id.textDetail);
		mTextDetail.setTypeface(Font.getRegular());
	}

	
	//
	// Свойства
	//
	
	/**
	 * Установить тип выигрыша
	 */
	public void setType(ApiParams.Type likeType) {
		// The type must not be null, because its icon, title and description are read right away.
		mType= likeType;
		
		//
		// Заполнить элементы
		//
		mImageIcon.setImageResource(mType.getIcon());
		mTextTitle.setText(mType.getListTitle());
		mTextDetail.setText(mType.getListDescription());
	}
	
	/**
	 * Получить тип выигрыша
	 */
	public ApiParams.Type getType() {
		return mType;
	}

	
	//
	// Функции для работы в качестве обозревателя
	//
	
	public void setListener(Listener listener) {
		mListener= listener;
	}
}
